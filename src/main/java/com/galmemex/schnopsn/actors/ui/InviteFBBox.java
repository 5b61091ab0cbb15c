/*
 * Shows a searchable list of the friends FacebookManager reports as invitable, lets the player
 * tick up to 50 of them and sends invites for the ticked ones. Each fadeIn resets the selection
 * and the table, registers a receiver, asks FacebookManager for invitable friends and shows a
 * loading indicator. When action 30 arrives, the rows are built on the render thread through
 * addUser and then sized by updateTable. Row clicks and the select-all button both edit the shared
 * ids list, and updateCredits redraws the count after each change.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.data.FacebookUser;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.galmemex.schnopsn.utility.facebook.FacebookManager;
import com.galmemex.schnopsn.utility.facebook.IFacebookActionReceiver;

import java.util.LinkedList;
import java.util.List;

public class InviteFBBox extends InviteFriendBox
{
	/**
	 * Users currently ticked for inviting. Row clicks and select-all keep it at 50 entries at
	 * most, and its size drives the credits label.
	 */
	private LinkedList<FacebookUser> ids = new LinkedList<>();
	/**
	 * Every row built by addUser, in insertion order. Select-all ticks the first 50 of these, so
	 * this order decides who gets picked.
	 */
	private LinkedList<listElement> listElements = new LinkedList<>();

	private SchnopsnTextButton selectAllButton;
	private SchnopsnLabel creditsTextfield;

	public InviteFBBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate)
	{
		super(gameDelegate, menuScreenDelegate);

		schnopsnTextfield.setMessageText("Name");

		selectAllButton = getAssetManager().getSmallTextButton("Alle", "png/ui/button_21_up", "png/ui/button_21_down");
		// Placed 650 left of getWidthH() plus its own width, mirroring yesButton, which sits 650
		// right of it minus its width.
		selectAllButton.setPosition(getWidthH() - 650 + selectAllButton.getWidth(), 80, Align.bottom);
		selectAllButton.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				if (ids == null)
				{
					return;
				}
				else if (ids.size() <= 50)
				{
					// Select-all rebuilds the selection from scratch: it empties ids and unticks
					// every row, then ticks rows in list order.
					ids.clear();

					for (listElement element : listElements)
					{
						element.button.setChecked(false);
					}

					// Uses the same limit of 50 as row clicks. With 73 rows, cap is 50, so rows 0
					// to 49 are ticked and ids ends with 50 users; with 12 rows, cap is 12.
					int cap = listElements.size() <= 50 ? listElements.size() : 50;
					for (int i = 0; i < cap; i++)
					{
						listElement data = listElements.get(i);
						data.button.setChecked(true);
						ids.add(data.facebookUser);
					}

					updateCredits(ids.size());
				}
			}
		});
		addActor(selectAllButton);

		yesButton.setPosition(getWidthH() + 650 - yesButton.getWidth(), 80, Align.bottom);

		creditsTextfield = getAssetManager().getMediumLabel(Globals.C_DARK);
		// Sets a zero count before any list arrives, and also places the label, since
		// updateCredits sets its position.
		updateCredits(0);
		addActor(creditsTextfield);

		// The list starts at y 210 and its height is the text field's y minus 220, so its top ends
		// 10 below the field; a field at 700 gives 480.
		scrollPane.setSize(getWidth() - 150, (schnopsnTextfield.getY() - 200) - 20);
		scrollPane.setPosition(getWidthH(), 210, Align.bottom);

		addLoading(getWidthH(), 500, Align.center);
	}

	@Override
	public void fadeIn()
	{
		super.fadeIn();
		// Each opening starts over, dropping the earlier selection, rows and search filter so that
		// a new reply does not stack rows on old ones.
		ids.clear();
		listElements.clear();
		table.clear();
		table.clearSearch();
		updateCredits(0);

		// The receiver unregisters itself on action 30, after queuing the list build, or on action
		// 70; any other id leaves it registered.
		FacebookManager.getInstance().addActionReceiver(new IFacebookActionReceiver()
		{
			@Override
			public void actionReceived(int actionId)
			{
				if (actionId == 30)
				{
					// Posted with Gdx.app.postRunnable so the actor changes run on the libGDX
					// render thread rather than in the callback's thread.
					Gdx.app.postRunnable(new Runnable()
					{
						@Override
						public void run()
						{
							fadeOutLoading();
							List<FacebookUser> usrlist = FacebookManager.getInstance().getInvitableFriends();
							for (FacebookUser usr : usrlist)
							{
								addUser(usr);
							}
							updateTable();
						}
					});

					FacebookManager.getInstance().removeActionReceiver(this);
				}
				else if (actionId == 70)
				{
					FacebookManager.getInstance().removeActionReceiver(this);
				}
			}
		});

		// The receiver is registered before this request, so a reply delivered during the call is
		// still seen.
		FacebookManager.getInstance().requestInvitableFriends();

		fadeInLoading();
	}

	private void addUser(FacebookUser fbuser)
	{
		listElement element = new listElement(gameDelegate, fbuser);
		listElements.add(element);
		// Registers the row's name label with the table's search so typedTextfield can filter by
		// name, then puts the row on its own line.
		table.addLabelAndGroup(element.profileImage.getLabel(), element);
		table.add(element).row();
	}

	@Override
	public void typedTextfield()
	{
		super.typedTextfield();

		// Filters rows by the typed text, then reruns updateTable to redo the padding and move
		// back to the top.
		table.searchText(schnopsnTextfield.getText());
		updateTable();
	}

	protected void updateTable()
	{
		float elementHeight = 0;

		for (Actor actor : table.getChildren())
		{
			elementHeight += actor.getHeight();
		}

		// Sums the child heights; any shortfall against the pane becomes bottom padding, and
		// vertical scrolling is off while there is padding. A pane 480 high with 3 rows of 100
		// gives padding 180 and no scrolling; 6 rows give padding 0 with scrolling.
		float padding = Math.max(0, scrollPane.getHeight() - (elementHeight));
		if (padding > 0)
		{
			scrollPane.setScrollingDisabled(true, true);
		}
		else
		{
			scrollPane.setScrollingDisabled(true, false);
		}

		table.padBottom(padding);

		scrollPane.setScrollY(0);

	}

	@Override
	public void clickedSend()
	{
		// Nothing is sent while no user is ticked.
		if (ids.size() == 0) return;

		FacebookManager.getInstance().sendInvites(ids);

		ids.clear();
	}

	private void updateCredits(int credits)
	{
		// Each selected user costs 5 credits. With 7 ticked, the label shows the translated
		// txtSelected text and 7, then "(35 Credits)" on a new line.
		creditsTextfield.setText(TranslationManager.translate("txtSelected") + " " + credits + "\n(" + credits * 5 + " Credits)");
		creditsTextfield.setPosition(getWidthH(), 140, Align.center);
	}

	/**
	 * One row holds the profile picture with the name on the left, a check button on the right and
	 * a thin bottom line; clicking anywhere on the row toggles its user in ids.
	 */
	private class listElement extends SchnopsnActor
	{
		public final FacebookUser facebookUser;
		public ProfileImage profileImage;
		public final Button button;

		public listElement(GameDelegate gameDelegate, FacebookUser usr)
		{
			super(gameDelegate);

			// The row spans the scroll pane's width, which is already set by the box constructor,
			// and is 20 taller than the picture.
			setSize(scrollPane.getWidth(), Globals.BAR_HEIGHT + 20);

			facebookUser = usr;
			profileImage = new ProfileImage(gameDelegate, null, (int) Globals.BAR_HEIGHT, "InviteFBBox.ListElement");
			profileImage.addNameLabel(Align.left, 10, Globals.F_SMALL, Globals.C_DARK);
			profileImage.setPosition(10, getHeight() / 2, Align.left);

			button = gameDelegate.getAssetManager().getButton("png/ui/check_up", "png/ui/check_down", "png/ui/check_down");
			button.setPosition(getWidth() - 10, getHeight() / 2, Align.right);
			addListener(new ClickListener()
			{
				@Override
				public void clicked(InputEvent event, float x, float y)
				{
					// Unticking always works, but ticking only works while fewer than 50 are
					// selected. A 51st click leaves the row unticked and still refreshes the
					// label.
					if (button.isChecked())
					{
						button.setChecked(false);
						ids.remove(facebookUser);
					}
					else if (ids.size() < 50)
					{
						button.setChecked(true);
						ids.add(facebookUser);
					}
					updateCredits(ids.size());
				}
			});
			// Disabled so the check button does not toggle itself when clicked. Its state changes
			// only through the row listener, which keeps it in step with ids.
			button.setDisabled(true);

			// bottom line
			Image line = getAssetManager().getBoxRect(getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);

			addActor(profileImage);
			addActor(button);
			addActor(line);

			// ProfileImage is filled through an XMPPUser carrying the picture URL and name; that
			// name also becomes the label used by search.
			XMPPUser xmppUser = new XMPPUser();

			xmppUser.setProfile_url(usr.getPictureUrl());
			xmppUser.setName(usr.getName());

			profileImage.update(xmppUser);
		}
	}
}
