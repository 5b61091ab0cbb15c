package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.PhotoListener;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Choice for the own profile picture: a new one from the phone's pictures (the platform hands it
 * to the photo listener) or delete the current one. A touch beside the box closes it.
 */
public class ProfileImageChooserBox extends Box {
    private final PhotoListener photoListener;

    public ProfileImageChooserBox(GameDelegate gameDelegate, final PhotoListener photoListener) {
        super(gameDelegate, 1100, 520, Globals.BOX_ROUND);
        this.photoListener = photoListener;

        SchnopsnLabel title = getAssetManager().getBigLabel(Globals.C_BLACK);
        title.setText(TranslationManager.translate("profileImageTitle"));
        title.setAlignment(Align.center);
        title.setSize(getWidth(), 120);
        title.setPosition(getWidthH(), getHeight() - 40, Align.top);

        SchnopsnTextButton choose = getAssetManager().getSmallTextButton(TranslationManager.translate("btnChoosePicture"), "png/ui/button_41_up", "png/ui/button_41_down");
        choose.setPosition(getWidthH(), 230, Align.bottom);
        choose.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOut();
                gameDelegate.getGameListener().requestPhoto(photoListener, GameListener.PHOTO_OPTION.LIBRARY);
            }
        });

        SchnopsnTextButton delete = getAssetManager().getSmallTextButton(TranslationManager.translate("btnDeletePicture"), "png/ui/button_41_up", "png/ui/button_41_down");
        delete.setPosition(getWidthH(), 80, Align.bottom);
        delete.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onDelete();
            }
        });

        addActor(title);
        addActor(choose);
        addActor(delete);
        addCancel();
    }

    /**
     * Deletes the picture at once; the profile asks first.
     */
    public void onDelete() {
        deleteImage(photoListener);
        fadeOut();
    }

    /**
     * No picture for the listener means the picture was removed.
     */
    public void deleteImage(PhotoListener listener) {
        listener.receivedPng(null);
    }
}
