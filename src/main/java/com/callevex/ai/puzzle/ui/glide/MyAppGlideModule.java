/*
 * Glide's app module, which appends the custom loader's factory so that PathImageSource models are
 * loaded as InputStreams through ModelLoaderImpl.
 */
package com.callevex.ai.puzzle.ui.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

@GlideModule
public class MyAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.append(PathImageSource.class, InputStream.class, new ModelLoaderImpl.Factory(context));
    }
}
