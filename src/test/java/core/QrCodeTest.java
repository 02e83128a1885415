package core;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The payment and the login QR codes, drawn as their screens draw them, read back by a scanner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A watch screen at 320 dpi: the login code's bitmap has one pixel per module per dp, and at 160 dpi
// its modules would be single pixels, which a camera-style scan of the raw bitmap cannot resolve.
@Config(qualifiers = "xhdpi")
public class QrCodeTest {

  static int dp(int value) {
    return Math.round(value * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
  }

  static String scan(Bitmap bitmap) throws Exception {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    return new QRCodeReader().decode(image).getText();
  }

  @Test
  public void paymentCodeAsTheRechargeScreenDrawsItScansBack() throws Exception {
    String payload = "https://qr.alipay.com/bax03512a7wkcfbgnmxq0045?order=R20261216041500&points=600";
    // ScreenFactory: no hints, 172 dp square, filled through one pixel array.
    int size = dp(172);
    BitMatrix matrix = ChatUtils.encodeQrCode(payload, size, size, null);
    int[] pixels = new int[size * size];
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        pixels[y * size + x] = matrix.get(x, y) ? -16777216 : -1;
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(pixels, 0, size, 0, 0, size, size);

    assertEquals(payload, scan(bitmap));
  }

  @Test
  public void loginCodeWithChineseTextAndNarrowMarginScansBack() throws Exception {
    String payload = "https://aichat.example/owwapp/aichat/device.php?ticket=dc_7f3a91&code=QK7M-4XPD&app=腕上星语手表登录";
    // LoginStepHandler: margin 1 and UTF-8, 82 dp square, one setPixel per pixel.
    int size = dp(82);
    BitMatrix matrix = ChatUtils.encodeQrCode(payload, size, size,
        MapsKt.mapOf(new Pair(EncodeHintType.MARGIN, 1), new Pair(EncodeHintType.CHARACTER_SET, "UTF-8")));
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        bitmap.setPixel(x, y, matrix.get(x, y) ? -16777216 : -1);
      }
    }

    assertEquals(payload, scan(bitmap));
  }
}
