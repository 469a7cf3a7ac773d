/*
 * Shows one link as a QR code, with its address as a centred caption below, for scanning with a
 * phone camera. The "qr" extra, which intent() does not set, selects a bundled drawable named
 * "qr_" plus its value. Otherwise the "url" extra is encoded at runtime into a 512-pixel bitmap.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public final class LinkQrActivity extends TvActivity {

	static Intent intent (Context c, String t, String u) {
		return new Intent (c, LinkQrActivity.class).putExtra ("title", t).putExtra ("url", u);
	}

	@Override
	public void onCreate (Bundle s) {
		super.onCreate (s);
		String title = getIntent ().getStringExtra ("title");
		String url = getIntent ().getStringExtra ("url");
		String qr = getIntent ().getStringExtra ("qr");
		page (title == null ? "Ссылка" : title, "Наведите камеру телефона на QR-код");
		ImageView code = new ImageView (this);
		// A bundled drawable is used when named; otherwise the URL is encoded at runtime.
		if (qr != null) code.setImageResource (getResources ().getIdentifier ("qr_" + qr, "drawable", getPackageName ()));
		else if (url != null) try {
			BitMatrix matrix = new QRCodeWriter ().encode (url, BarcodeFormat.QR_CODE, 512, 512);
			// The module matrix is copied row by row into opaque black and white ARGB pixels;
			// module (x 3, y 2) lands at index 2 × 512 + 3 = 1027.
			int[] pixels = new int [512 * 512];
			for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++)
				pixels [y * 512 + x] = matrix.get (x, y) ? 0xFF000000 : 0xFFFFFFFF;
			code.setImageBitmap (Bitmap.createBitmap (pixels, 512, 512, Bitmap.Config.ARGB_8888));
		} catch (Exception ignored) { /* The URL in the caption remains readable. */ }
		code.setScaleType (ImageView.ScaleType.FIT_CENTER);
		code.setContentDescription ("QR-код: " + url);
		// The 512-pixel bitmap is scaled down into a 216 dp square by FIT_CENTER.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (dp (216), dp (216));
		lp.gravity = Gravity.CENTER;
		rows.addView (code, lp);
		// An absent URL leaves an empty caption.
		TextView address = text (url == null ? "" : url, 18);
		address.setGravity (Gravity.CENTER);
		rows.addView (address);
	}
}
