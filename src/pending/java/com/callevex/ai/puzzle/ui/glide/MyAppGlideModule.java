package com.callevex.ai.puzzle.ui.glide;

import android.content.Context;

import com.bumptech.glide.Registry;

import java.io.InputStream;

import image.PathImageSource;
import l0.a_2;
import s.e_2;

public class MyAppGlideModule extends a_2 {

    @Override
    public void a(Context context, e_2 glide, Registry registry) {
        // Routes every PathImageSource load through ModelLoaderImpl, which supplies an InputStream
        // of decrypted bytes.
        registry.a(PathImageSource.class, InputStream.class, new ModelLoaderImpl.Factory(context));
    }
}
