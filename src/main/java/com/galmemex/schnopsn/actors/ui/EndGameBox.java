/*
 * Builds the end-of-bummerl result box on a TextButtonBox with yes and no buttons, with a profile
 * image and a name label for each player. The caller fills the box through setNames or setOpponent
 * and then one of fadeInOffline, fadeInOnline or fadeInReplay; those methods only write the box
 * text and, in a replay, the images. fadeInOnline reads the last bummerl result held by the shared
 * MessageReceiver. onChat does nothing unless it is overridden.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPBummerlResult;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * The end of a bummerl: both players with the final game points (online also the Elo and credit
 * change). "Again" answers yes (another bummerl or a rematch), "End" and back answer no. A replay
 * only ends; online a chat button talks to the opponent.
 */
public class EndGameBox extends TextButtonBox {

    /**
     * The left image and label show the local player and the right ones show the opponent.
     */
    private final ProfileImage myImage, yourImage;
    private final SchnopsnLabel myName, yourName;

    public EndGameBox(GameDelegate gameDelegate, boolean isOffline, boolean isReplay, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, TranslationManager.translate("btnAgain"), TranslationManager.translate("txtEnd"));
        this.menuScreenDelegate = menuScreenDelegate;
        // Both images start with no user and only show someone after update is called, as
        // fadeInReplay does.
        myImage = new ProfileImage(gameDelegate, null, 120, "EndGameBox");
        yourImage = new ProfileImage(gameDelegate, null, 120, "EndGameBox");
        myName = gameDelegate.getAssetManager().getAlignLabel("", Align.center, Globals.F_SMALL, Globals.C_DARK);
        yourName = gameDelegate.getAssetManager().getAlignLabel("", Align.center, Globals.F_SMALL, Globals.C_DARK);
        // The two columns sit at 30% and 70% of the box width, so a 1000-wide box puts them at x
        // 300 and 700.
        place(myImage, myName, getWidth() * 0.3f);
        place(yourImage, yourName, getWidth() * 0.7f);
        // In a replay only "End" is left, and it moves to the bottom centre, 40 above the box
        // edge.
        if (isReplay) {
            yesButton.setVisible(false);
            noButton.setPosition(getWidthH(), 40, Align.bottom);
        }
        if (!isOffline) {
            Button chat = getAssetManager().getButton("png/ui/chat_up", "png/ui/chat_down");
            chat.setPosition(getWidthH(), 40, Align.bottom);
            chat.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    onChat();
                }
            });
            addActor(chat);
        }
    }

    /**
     * Centres the image at height 290 and a 400×40 name label at height 200 on the same x, so the
     * name sits under the picture.
     */
    private void place(ProfileImage image, SchnopsnLabel name, float x) {
        image.setPosition(x, 290, Align.center);
        name.setSize(400, 40);
        name.setPosition(x, 200, Align.center);
        addActor(image);
        addActor(name);
    }

    /** Online: the chat button was clicked. */
    public void onChat() {
    }

    public ProfileImage getMyImage() {
        return myImage;
    }

    public ProfileImage getYourImage() {
        return yourImage;
    }

    public void setNames(String my, String your) {
        myName.setText(my);
        yourName.setText(your);
    }

    /**
     * Only the right-hand name changes; the opponent's image is left as it was.
     */
    public void setOpponent(XMPPUser opponent) {
        yourName.setText(opponent.getName());
    }

    /**
     * With 7 and 5 points the body reads "7 : 5" under the translated result title.
     */
    public void fadeInOffline(int myPoints, int yourPoints) {
        setBoxText(TranslationManager.translate("txtResult"), myPoints + " : " + yourPoints);
    }

    public void fadeInOnline() {
        XMPPBummerlResult result = MessageReceiver.getInstance().getLastBummerlResult();
        String text = "";
        // Without a stored result the box shows the title and an empty body.
        if (result != null) {
            // The first line holds the points, for example "7 : 5". The second line holds the Elo
            // change formatted by getPlusMinusNum, then three spaces and the credit change only
            // when that change is not 0.
            text = result.getMyPoints() + " : " + result.getOpponentPoints()
                    + "\n" + TranslationManager.translate("txtElo") + " " + Globals.getPlusMinusNum(result.getEloChange())
                    + (result.getCreditChange() != 0 ? "   " + TranslationManager.translate("txtCredits") + " "
                    + Globals.getPlusMinusNum(result.getCreditChange()) : "");
        }
        setBoxText(TranslationManager.translate("txtResult"), text);
    }

    /**
     * Both users must be non-null, because their names are read directly.
     */
    public void fadeInReplay(int myPoints, int yourPoints, XMPPUser me, XMPPUser opponent) {
        myImage.update(me);
        yourImage.update(opponent);
        setNames(me.getName(), opponent.getName());
        fadeInOffline(myPoints, yourPoints);
    }

    /** Back leaves like "End". */
    @Override
    public void onCancel() {
        triggerNo();
    }
}
