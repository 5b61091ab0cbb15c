/*
 * A shop panel for buying packs of a single emoji with credits. updateEmoji picks the emoji by
 * name, then refreshes both images, the price, the pack size, the owned count and the credit
 * balance from SchnopsnSettingsData. Tapping the credit button calls buyEmoji. That opens the
 * in-app purchase screen when credits fall short; otherwise it shows a wait box and sends a
 * purchase message. A receiver registered in the constructor answers action 520 by closing the
 * wait box and refreshing count and credits, and action 190 by refreshing credits. The name stays
 * null until updateEmoji runs, and every settings lookup uses it.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

public class EmojiShopBox extends Box {

	/**
	 * Key for all price, pack size and count lookups; only updateEmoji assigns it.
	 */
	private String name;
	private MenuScreenDelegate menuScreenDelegate;
	private CreditButton creditButton;
	private Image emojiSmall;
	private SchnopsnLabel packLabel;
	private Image emojiLarge;
	private SchnopsnActor countGroup;
	private SchnopsnLabel emojiCount;
	private CreditLabel creditLabel;
	private WaitBox waitBox;

	public EmojiShopBox(final GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
		super(gameDelegate, 800, 800, Globals.BOX_ROUND);

		addCancel();
		this.menuScreenDelegate = menuScreenDelegate;
		creditButton = new CreditButton(gameDelegate, new CreditButtonListener() {
			@Override
			public void clickedButton(XMPPUser user, int buttonID, int amount) {
				// The listener ignores user, buttonID and amount because buyEmoji reads the price
				// from settings itself.
				buyEmoji();
			}
		});

		addActor(creditButton);
		creditButton.setPosition(getWidthH() + 115, 290, Align.center);

		emojiSmall = gameDelegate.getAssetManager().getImage("png/ui/emoji/1f621");
		packLabel = gameDelegate.getAssetManager().getLabel(Globals.F_BIG_BUTTON, Globals.C_WHITE);
		packLabel.setText("+20");
		packLabel.setSize(200, 100);
		packLabel.setAlignment(Align.right);
		emojiSmall.setSize(80, 80);
		alignToRight(emojiSmall, creditButton, 80);
		// The pack label sits right of the small emoji and is nudged 10 units down below.
		alignToRight(packLabel, emojiSmall, 0);
		packLabel.moveBy(0, -10);
		addActor(emojiSmall);
		addActor(packLabel);

		// The button shows 50 until updatePrice sets the configured price.
		creditButton.update(50);

		emojiLarge = gameDelegate.getAssetManager().getImage("png/ui/emoji/1f621");
		emojiLarge.setSize(250, 250);
		emojiLarge.setPosition(getWidthH(), getHeight() - 100, Align.top);
		addActor(emojiLarge);

		countGroup = new SchnopsnActor(gameDelegate);
		countGroup.setSize(500, 500);
		countGroup.setOrigin(countGroup.getWidthH(), countGroup.getHeightH());

		Image circle = gameDelegate.getAssetManager().getImage("png/ui/circle");
		circle.setHeight(circle.getHeight() * 0.6f);
		circle.setWidth(circle.getWidth() * 0.8f);
		countGroup.addActor(circle);
		countGroup.alignToCenter(circle);
		emojiCount = gameDelegate.getAssetManager().getLabel(Globals.F_BIG, Globals.C_DARK);
		emojiCount.setSize(500, 100);
		emojiCount.setAlignment(Align.center);
		emojiCount.setText("0");
		countGroup.addActor(emojiCount);
		countGroup.alignToCenter(emojiCount);
		addActor(countGroup);

		// Centres the count badge on the large emoji's bottom-left corner, shifted 10 right and 10
		// up.
		countGroup.setPosition(emojiLarge.getX() + 10, emojiLarge.getY() + 10, Align.center);

		creditLabel = new CreditLabel(gameDelegate, Globals.F_MEDIUM, Globals.C_DARK);
		addActor(creditLabel);

		updateCreditLabel();

		// The badge overlaps the emoji, so it must not catch touches.
		countGroup.setTouchable(Touchable.disabled);

		// Rotation pivots on this centre origin.
		emojiLarge.setOrigin(emojiLarge.getWidth() / 2, emojiLarge.getHeight() / 2);
		// This bounce (0.6 s of motion plus a 2 s pause) and the wobble below (1 + 0.6 + 1 s) both
		// repeat every 2.6 s and run in parallel.
		emojiLarge.addAction(Actions.forever(Actions.sequence(
				Actions.moveBy(0, 50, 0.2f, Interpolation.sineOut),
				Actions.moveBy(0, -50, 0.4f, Interpolation.bounceOut),
				Actions.delay(2))));
		// The turns of -10, +20 and -10 degrees sum to zero, so each cycle ends upright.
		emojiLarge.addAction(Actions.forever(Actions.sequence(
				Actions.delay(1),
				Actions.rotateBy(-10, 0.2f, Interpolation.sineOut),
				Actions.rotateBy(20, 0.2f, Interpolation.sineOut),
				Actions.rotateBy(-10, 0.2f, Interpolation.sineOut),
				Actions.delay(1))));

		waitBox = new WaitBox(gameDelegate);
		// Added last so it draws above every other child while a purchase is pending.
		addActor(waitBox);
		alignToCenter(waitBox);

		MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
			@Override
			public void actionReceived(int id) {
				if (id == 520) {
					succeededPurchase();
				}
				if (id == 190) {
					updateCreditLabel();
				}
			}

			@Override
			public int[] getReactions() {
				return new int[]{520, 190};
			}

			@Override
			public String getReceiverName() {
				return "EmojiShop";
			}
		});
	}

	public void updatePrice() {
		int price = SchnopsnSettingsData.getInstance().getEmojiPrice(name);

		creditButton.update(price);
		// The credit label is re-centred after the update so a new price stays centred on the
		// button.
		creditButton.getCreditLabel().setPosition(creditButton.getWidthH(), creditButton.getHeightH(), Align.center);
	}

	public void updatepackLabel() {
		int size = SchnopsnSettingsData.getInstance().getEmojiPackSize(name);

		packLabel.setText("+" + size);
	}

	public void updateEmoji(String emojiName) {
		name = emojiName;
		Drawable d = gameDelegate.getAssetManager().getDrawable("png/ui/emoji/" + emojiName);
		emojiSmall.setDrawable(d);
		emojiLarge.setDrawable(d);

		updatePrice();
		updateCreditLabel();
		updateCount();
		updatepackLabel();
	}

	public void updateCreditLabel() {
		// set credit Label
		if (MessageReceiver.getInstance().getMyUser() != null) {
			// Credits are cast to int before display.
			creditLabel.initLabel((int) MessageReceiver.getInstance().getMyUser().getCredits(), 1000);
		}
		// Positioning happens even when no user is known yet.
		creditLabel.setPosition(getWidthH(), 130, Align.center);
	}

	public void succeededPurchase() {
		waitBox.fadeOut();
		updateCount();
		updateCreditLabel();
	}

	public void buyEmoji() {
		XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
		if (myUser == null) {
			return;
		}
		// For example, 40 credits against a price of 50 sends the player to the in-app purchase
		// screen instead of buying.
		if ((int) myUser.getCredits() < SchnopsnSettingsData.getInstance().getEmojiPrice(name)) {
			SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_EMOJIS");
			menuScreenDelegate.fadeInIAP();
		} else {
			waitBox.fadeInDelay(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyWaitEmoji"));
			// Sends the name, the pack size, the new total (current count plus pack size, so 3
			// owned plus 20 gives 23) and the price.
			MessageManager.getInstance().sendEmojiPurchase(
					name,
					SchnopsnSettingsData.getInstance().getEmojiPackSize(name),
					SchnopsnSettingsData.getInstance().getEmojiCount(name) + SchnopsnSettingsData.getInstance().getEmojiPackSize(name),
					SchnopsnSettingsData.getInstance().getEmojiPrice(name));
		}
	}

	public void updateCount() {
		int count = SchnopsnSettingsData.getInstance().getEmojiCount(name);

		emojiCount.setText("" + count);

		// A one-off hop of 50 units up and back over 0.6 s draws attention to the new count.
		countGroup.addAction(Actions.sequence(
				Actions.moveBy(0, 50, 0.2f, Interpolation.sineOut),
				Actions.moveBy(0, -50, 0.4f, Interpolation.bounceOut)));
	}
}
