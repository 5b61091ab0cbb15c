/*
 * Sends a GET with a 5-second timeout through the libGDX net module. A 200 response's bytes are
 * passed to the render thread with postRunnable. There show decodes them, swaps in a new drawable,
 * disposes the texture of the previous load, resizes to the picture and calls onLoaded. A non-200
 * status, a network failure, a cancellation or undecodable bytes only log an error.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Image loaded from a URL (house ads, card backs). load fetches it in the background; on the
 * render thread the picture is shown and onLoaded is called. A failed load leaves the image as
 * it was.
 */
public class URLImage extends Image {
    private TextureRegionDrawable textureRegionDrawable;

    public void load(String url) {
        Net.HttpRequest request = new HttpRequestBuilder().newRequest().method(Net.HttpMethods.GET).url(url).timeout(5000).build();
        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse response) {
                if (response.getStatus().getStatusCode() != HttpStatus.SC_OK) {
                    // A non-200 status is sent through failed, so it is logged the same way as a
                    // network error.
                    failed(new IllegalStateException("HTTP " + response.getStatus().getStatusCode()));
                    return;
                }
                final byte[] bytes = response.getResult();
                // The response callback runs off the render thread, and a Texture needs the GL
                // context, so the bytes are handed over with postRunnable.
                Gdx.app.postRunnable(() -> show(bytes, url));
            }

            @Override
            public void failed(Throwable t) {
                Gdx.app.error("URLImage", "cannot load " + url, t);
            }

            @Override
            public void cancelled() {
                Gdx.app.error("URLImage", "cancelled " + url);
            }
        });
    }

    private void show(byte[] bytes, String url) {
        Pixmap pixmap;
        try {
            // The Pixmap constructor throws a runtime exception on bytes it cannot decode; in that
            // case the earlier picture stays.
            pixmap = new Pixmap(bytes, 0, bytes.length);
        } catch (RuntimeException e) {
            Gdx.app.error("URLImage", "no picture at " + url, e);
            return;
        }
        Texture texture = new Texture(pixmap);
        // Texture(Pixmap) uploads the pixels, so the pixmap can be freed straight away.
        pixmap.dispose();
        if (textureRegionDrawable != null) {
            // This is the texture of an earlier load, and it stops being drawn once setDrawable
            // replaces it.
            textureRegionDrawable.getRegion().getTexture().dispose();
        }
        textureRegionDrawable = new TextureRegionDrawable(new TextureRegion(texture));
        setDrawable(textureRegionDrawable);
        // The image takes the natural size of the loaded picture.
        setSize(getPrefWidth(), getPrefHeight());
        onLoaded();
    }

    public TextureRegionDrawable getTextureRegionDrawable() {
        return textureRegionDrawable;
    }

    /**
     * Called on the render thread once the picture is shown.
     */
    public void onLoaded() {
    }
}
