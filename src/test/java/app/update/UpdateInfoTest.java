package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
    assertEquals("ab".repeat(32), info.sha256);
    assertTrue(info.shouldUpdate("1.0.24"));
    assertTrue(!info.shouldUpdate("1.0.26"));
    assertNull(UpdateInfo.fromJson("{\"available\":false}", "com.cyvevel.oww.star"));
    try {
      new UpdateInfo(release("https://elsewhere.example/owwapp/app-download.php?id=7"), "com.cyvevel.oww.star");
      fail("a download outside the update host is refused");
    } catch (IllegalArgumentException expected) {
    }
  }
}
