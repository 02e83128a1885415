/*
 * Checks how UpdateInfo parses and validates release metadata and how it compares versions, plus
 * UpdateHelper's JSON diff and equality. release builds a valid record for the expected package
 * with a 64-character hex checksum, a size and a force threshold. Each refused case changes one
 * field of it.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoTest {
  static JSONObject release(String url) throws Exception {
    return new JSONObject().put("package_name", "com.cyvevel.oww.star").put("version", "1.0.30")
        .put("download_url", url).put("sha256", "AB".repeat(32)).put("file_size", 1024)
        .put("force_update_below", "1.0.25");
  }

  @Test
  public void releaseIsCheckedAndComparedByVersion() throws Exception {
    String json = new JSONObject().put("available", true)
        .put("release", release("https://updates.example/owwapp/app-download.php?id=7")).toString();
    UpdateInfo info = UpdateInfo.fromJson(json, "com.cyvevel.oww.star");
    // The checksum is stored in lowercase.
    assertEquals("ab".repeat(32), info.sha256);
    // 1.0.24 is below force_update_below 1.0.25, so an update is required. 1.0.26 is not asked to
    // update even though it is older than 1.0.30.
    assertTrue(info.shouldUpdate("1.0.24"));
    assertTrue(!info.shouldUpdate("1.0.26"));
    assertNull(UpdateInfo.fromJson("{\"available\":false}", "com.cyvevel.oww.star"));
    // Parts compare as numbers by their leading digits, missing parts count as 0.
    assertTrue(UpdateInfo.compareVersions("1.0.10", "1.0.9") > 0);
    assertEquals(0, UpdateInfo.compareVersions("1.2", "1.2.0"));
    // "2rc1" counts as 2 by its leading digits, and the trailing "0" equals the missing part.
    assertEquals(0, UpdateInfo.compareVersions("2rc1.0", "2"));
    // "force" needs only a newer version; "none" with no minimum never requires one.
    assertTrue(new UpdateInfo(release(info.downloadUrl).put("update_policy", "force"), "com.cyvevel.oww.star")
        .shouldUpdate("1.0.29"));
    assertFalse(new UpdateInfo(release(info.downloadUrl).put("update_policy", "none").put("force_update_below", ""),
        "com.cyvevel.oww.star").shouldUpdate("1.0.1"));
  }

  @Test
  public void metadataFailingAnyCheckIsRefused() throws Exception {
    String url = "https://updates.example/owwapp/app-download.php?id=7";
    // One change each: another host, plain http, another package, a 62-character checksum, non-hex
    // characters, a suffixed version, and a zero size. Every one must make the constructor throw
    // IllegalArgumentException.
    JSONObject[] refused = {
        release("https://elsewhere.example/owwapp/app-download.php?id=7"),
        release("http://updates.example/owwapp/app-download.php?id=7"),
        release(url).put("package_name", "com.example.other"),
        release(url).put("sha256", "ab".repeat(31)),
        release(url).put("sha256", "zz".repeat(32)),
        release(url).put("version", "1.0.30-beta"),
        release(url).put("file_size", 0),
    };
    for (JSONObject metadata : refused) {
      try {
        new UpdateInfo(metadata, "com.cyvevel.oww.star");
        fail("refused: " + metadata);
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void jsonDiffAndEqualityCompareNumbersByValueAndContainersDeeply() throws Exception {
    JSONObject local = new JSONObject().put("chat_text_size", 15).put("selected_model", "a")
        .put("paths", new JSONArray().put("x").put("y"));
    JSONObject stored = new JSONObject().put("chat_text_size", 15.0).put("selected_model", "b")
        .put("paths", new JSONArray().put("x").put("y"));
    // 15 and 15.0 are equal by value and the arrays match, so only selected_model differs, and the
    // diff keeps the local value. Against an empty object all three keys differ.
    assertEquals("{\"selected_model\":\"a\"}", UpdateHelper.diffJson(local, stored).toString());
    assertEquals(3, UpdateHelper.diffJson(local, new JSONObject()).length());
    // Array elements compare by numeric value and in order. A key missing on one side makes
    // objects unequal, and the string "1" never equals the number 1.
    assertTrue(UpdateHelper.jsonEquals(new JSONObject().put("a", new JSONArray().put(1)),
        new JSONObject().put("a", new JSONArray().put(1.0))));
    assertFalse(UpdateHelper.jsonEquals(new JSONArray().put("x").put("y"), new JSONArray().put("y").put("x")));
    assertFalse(UpdateHelper.jsonEquals(new JSONObject().put("a", 1), new JSONObject().put("a", 1).put("b", 2)));
    assertFalse(UpdateHelper.jsonEquals("1", 1));
  }
}
