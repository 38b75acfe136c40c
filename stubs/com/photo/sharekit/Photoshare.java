// Small working replacement for the outside share kit's share screen, which no registry serves.
// It hands the photo Uri it was started with to Android's share chooser, titled with the
// "appname" extra, and finishes. The "NativeAdId" extra is for ads, which are not rebuilt.
package com.photo.sharekit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Photoshare extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/jpeg");
        send.putExtra(Intent.EXTRA_STREAM, getIntent().getData());
        startActivity(Intent.createChooser(send, getIntent().getStringExtra("appname")));
        finish();
    }
}
