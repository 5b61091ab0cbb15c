/*
 * Lists friends from FacebookManager.getFilteredSchnopsnFriends with every entry ticked at first,
 * and sends friend requests for the ticked ones through MessageManager. fadeIn clears the table
 * and selection, then either registers a receiver, calls requestFriends and waits for action 40,
 * or, when bForce is set, builds the list at once. fillTable does the building on the render
 * thread, adding each user through addUser and sizing the list with updateTable. Row clicks add
 * users to or remove them from selectedUsers, which clickedSend sends and then empties.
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
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.FacebookUser;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.galmemex.schnopsn.utility.facebook.FacebookManager;
import com.galmemex.schnopsn.utility.facebook.IFacebookActionReceiver;

import java.util.ArrayList;
import java.util.List;

public class InviteFBFriendsBox extends InviteFriendBox
{
	/**
	 * When true, fadeIn skips the friends request and builds the list from what FacebookManager
	 * already returns.
	 */
	private boolean bForce = false;
	/**
	 * Users to send requests to. Each row adds its user here when built, so every listed friend
	 * stays selected until unticked.
	 */
	private List<FacebookUser> selectedUsers;
	private List<FacebookUser> receivedFriends;

	public InviteFBFriendsBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate)
	{
		super(gameDelegate, menuScreenDelegate);

		// The list starts at y 210 and its height is the info text's y minus 220, ending 10 below
		// it; info at 700 gives 480.
		scrollPane.setSize(getWidth() - 150, (info.getY() - 200) - 20);
		scrollPane.setPosition(getWidthH(), 210, Align.bottom);

		selectedUsers = new ArrayList<>();

		// The search field is hidden, so rows are never filtered here, even though they are
		// registered with the table's search.
		schnopsnTextfield.setVisible(false);
		title.setText(TranslationManager.translate("facebookFriendsSearchTitle"));
		info.setText(TranslationManager.translate("facebookFriendSearchMenuText"));

		addLoading(getWidthH(), 500, Align.center);
	}

	public boolean isbForce()
	{
		return bForce;
	}

	public void setbForce(boolean bForce)
	{
		this.bForce = bForce;
	}

	private void addUser(final FacebookUser facebookUser)
	{
		final SchnopsnActor actor = new SchnopsnActor(gameDelegate);
		actor.setSize(scrollPane.getWidth(), Globals.BAR_HEIGHT + 20);

		final ProfileImage image = new ProfileImage(gameDelegate, null, (int) Globals.BAR_HEIGHT, "InviteFBFriendsBox.addUser");
		image.addNameLabel(Align.left, 10, Globals.F_SMALL, Globals.C_DARK);
		image.setPosition(10, actor.getHeight() / 2, Align.left);

		final Button button = gameDelegate.getAssetManager().getButton("png/ui/check_up", "png/ui/check_down", "png/ui/check_down");
		button.setPosition(actor.getWidth() - 10, actor.getHeight() / 2, Align.right);
		// Rows start ticked and their user is added at once, so sending without touching the list
		// targets every friend shown.
		button.setChecked(true);

		selectedUsers.add(facebookUser);

		actor.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				if (button.isChecked())
				{
					button.setChecked(false);
					selectedUsers.remove(facebookUser);
				}
				else
				{
					button.setChecked(true);
					selectedUsers.add(facebookUser);
				}
			}
		});
		// Disabled so the check button never toggles on its own. Only the row listener sets its
		// state, keeping it in step with selectedUsers.
		button.setDisabled(true);

		// bottom line
		Image line = getAssetManager().getBoxRect(actor.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);

		actor.addActor(image);
		actor.addActor(button);
		actor.addActor(line);

		XMPPUser xmppUser = new XMPPUser();

		xmppUser.setProfile_url(facebookUser.getPictureUrl());
		xmppUser.setName(facebookUser.getName());

		image.update(xmppUser);

		table.addLabelAndGroup(image.getLabel(), actor);
		table.add(actor).row();
	}

	/**
	 * Any shortfall of the summed row heights against the pane becomes bottom padding, and
	 * vertical scrolling is off while there is padding. A pane 480 high with 3 rows of 100 gives
	 * padding 180; 6 rows give padding 0 with scrolling on.
	 */
	protected void updateTable()
	{
		float elementHeight = 0;

		for (Actor actor : table.getChildren())
		{
			elementHeight += actor.getHeight();
		}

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
		if (selectedUsers != null)
		{
			if (selectedUsers.size() != 0)
			{
				for(FacebookUser u : selectedUsers)
				{
					SchnopsnLog.v("SENDING USER: " + u.getName() + " WITH UID: " + u.getUid());
				}
				// Sends only when at least one user is ticked, with the current user from the
				// game's facebook delegate as the sender.
				MessageManager.getInstance().sendFacebookFriendRequests(selectedUsers, gameDelegate.getGameListener().getFacebookDelegate().getUser());
			}
			// Both lists are emptied after every send attempt, including when nothing was
			// selected.
			selectedUsers.clear();

			if(receivedFriends != null)
			{
				receivedFriends.clear();
			}
		}
	}

	private void fillTable()
	{
		// Posted to the libGDX render thread so that table changes happen there, including when
		// called from the receiver callback.
		Gdx.app.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				receivedFriends = FacebookManager.getInstance().getFilteredSchnopsnFriends();
				fadeOutLoading();

				// When the list is null or empty, only the loading indicator is hidden and the
				// table stays empty.
				if (receivedFriends != null && receivedFriends.size() > 0)
				{
					for (FacebookUser usr : receivedFriends)
					{
						SchnopsnLog.v("Adding:" + usr.getName());
						addUser(usr);
					}
					updateTable();
				}
			}
		});
	}

	@Override
	public void fadeIn()
	{
		super.fadeIn();
		// Resets the selection and rows on each opening, so a later fillTable does not stack rows
		// on earlier ones.
		selectedUsers.clear();
		table.clear();
		table.clearSearch();

		if (!bForce)
		{
			title.setText(TranslationManager.translate("facebookFriendsSearchTitle"));

			FacebookManager.getInstance().addActionReceiver(new IFacebookActionReceiver()
			{
				@Override
				public void actionReceived(int actionId)
				{
					// Action 40 fills the table. Both 40 and 70 unregister the receiver, so it
					// acts at most once.
					if (actionId == 40)
					{
						fillTable();
						FacebookManager.getInstance().removeActionReceiver(this);
					}
					else if (actionId == 70)
					{
						FacebookManager.getInstance().removeActionReceiver(this);
					}
				}
			});

			// The receiver is registered before this request, so a reply during requestFriends is
			// still caught.
			FacebookManager.getInstance().requestFriends(true, true);

			fadeInLoading();
		}
		else
		{
			// The title is translated with the count of filtered friends as its argument, and the
			// rows are built without the loading indicator.
			title.setText(TranslationManager.translate("facebookFriendSearchAutoTitle", FacebookManager.getInstance().getFilteredSchnopsnFriends().size()));

			fillTable();
		}


	}
}
