/*
 * Builds the tournament list screen: a scroll pane holding a table of rows, a top bar with three
 * buttons, an exit button, a create dialog and a code-entry dialog. A message receiver reacts to
 * server actions 170, 210 and 370. For 170 and 210 it remembers which tournament to open, closes
 * the wait box and asks for the list again. For 370 it shows a full or not-found error. Each list
 * answer rebuilds the table through onTournamentListGotton, which also opens the remembered
 * tournament once that tournament appears in the list. The first list request happens after the
 * first successful logon.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * The tournament list: each row opens the tournament's details (TournamentInfo), where one joins,
 * plays and sees the results. The top bar creates a private tournament, joins one by its code and
 * opens the team league. After a join (action 210) or a creation (170) the list is asked for again
 * and the tournament is shown.
 */
public class TournamentScreenActor extends MenuScreenActor {
    /**
     * Fractions of the row width for the name, end, rank and cost columns. They sum to 0.97, so
     * after the 20-unit start offset a little room remains at the right.
     */
    private static final float[] COLUMNS = {0.4f, 0.3f, 0.12f, 0.15f};
    private final Table table = new Table();
    private final CreateTournamentActor createTournamentActor;
    /**
     * Id of the tournament to open when the next list arrives; it is reset to 0 once that
     * tournament has been shown.
     */
    private long showAfterList;

    public TournamentScreenActor(final GameDelegate gameDelegate) {
        super(gameDelegate);
        SchnopsnScrollPane pane = new SchnopsnScrollPane(table);
        // The pane spans from the bottom bar up to 220 units below the top, which leaves room for
        // the button bar. Adding it at child index 1 draws it before actors added later with
        // addActor, such as the dialogs.
        pane.setBounds(0, Globals.BOTTOM_BAR_HEIGHT, getWidth(), getHeight() - Globals.BOTTOM_BAR_HEIGHT - 220);
        addActorAt(1, pane);

        createTournamentActor = new CreateTournamentActor(gameDelegate);
        addActor(createTournamentActor);

        final SchnopsnTextfield codeField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("lblTournamentCode"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        // A non-empty trimmed code is sent, and the wait box stays up until the receiver below
        // fades it out on 170, 210 or 370. An empty code sends nothing.
        final YesNoBox codeBox = new YesNoBox(gameDelegate) {
            @Override
            public void onYes() {
                // super.onYes runs first, so the question box closes before the code is sent and
                // the wait box appears.
                super.onYes();
                String code = codeField.getText().trim();
                if (code.length() > 0) {
                    MessageManager.getInstance().sendTournamentCouponCode(code);
                    waitBox.fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyJoinTournament"));
                }
            }
        };
        codeBox.setBoxText(TranslationManager.translate("btnTournamentCode"), "");
        codeField.setSize(800, 100);
        codeField.setPosition(codeBox.getWidthH(), codeBox.getHeightH(), Align.center);
        codeField.setMoveActor(codeBox);
        codeBox.addActor(codeField);
        alignToCenter(codeBox);
        addActor(codeBox);

        Table top = new Table();
        // The order matters: the listeners below find these buttons by child index 0, 1 and 2 of
        // the table, matching the order of this array.
        for (String key : new String[]{"btnCreateTournament", "btnTournamentCode", "btnLiga"}) {
            SchnopsnTextButton button = getAssetManager().getBigTextButton(TranslationManager.translate(key), "png/ui/button_31_up", "png/ui/button_31_down");
            // The image is stretched to the text where the text is wider.
            top.add(button).width(Math.max(button.getWidth(), button.getLabel().getPrefWidth() + 60)).padRight(40);
        }
        top.pack();
        top.setPosition(Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y, Align.topLeft);
        addActorAt(2, top);
        top.getChildren().get(0).addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                createTournamentActor.fadeIn();
            }
        });
        top.getChildren().get(1).addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The field is emptied on each open, so a code typed earlier is not sent again by
                // mistake.
                codeField.setText("");
                codeBox.fadeIn();
            }
        });
        top.getChildren().get(2).addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                menuScreenDelegate.fadeInLigaBox();
            }
        });
        Actor exit = getAssetManager().getButton("png/ui/exit_up", "png/ui/exit_down");
        exit.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y, Align.topRight);
        exit.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onBackRoot();
            }
        });
        addActorAt(2, exit);

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{170, 210, 370};
            }

            @Override
            public void actionReceived(int action) {
                // The three ifs are checked separately. Only action 370 skips the list request in
                // the else branch.
                if (action == 170) {
                    createTournamentActor.fadeOut();
                    yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("tournamentCreatedTitle"), TranslationManager.translate("tournamentCreatedText", MessageReceiver.getInstance().getLastCreatedTournamentCode()), null, "Tournament.created");
                    // The new tournament is opened once the refreshed list contains its id.
                    showAfterList = MessageReceiver.getInstance().getLastCreatedTournamentId();
                }
                if (action == 210) {
                    showAfterList = MessageReceiver.getInstance().getLastTournament();
                }
                if (action == 370) {
                    waitBox.fadeOut();
                    // Any other error text, null included, is shown as not found; calling equals
                    // on the literal also handles a null error.
                    boolean full = "TOURNFULL".equals(MessageReceiver.getInstance().getLastTournamentError());
                    yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate(full ? "tournamentFullTitle" : "tournamentNotFoundTitle"),
                            TranslationManager.translate(full ? "tournamentFullText" : "tournamentNotFoundText"), null, "Tournament.joinError");
                } else {
                    // For 170 and 210 the refreshed list leads to onTournamentListGotton, which
                    // opens showAfterList.
                    waitBox.fadeOut();
                    requestList();
                }
            }

            @Override
            public String getReceiverName() {
                return "TournamentScreenActor";
            }
        });
        logon();
    }

    private void requestList() {
        MessageManager.getInstance().sendTournamentListRequest(SchnopsnSettingsData.getInstance().getServerUserID());
    }

    @Override
    public void afterLogon() {
        // afterLogonDone is read before and after super.afterLogon, so the block runs only on the
        // call where it turns from false to true. It first draws the list already held by
        // MessageReceiver, then asks the server for a fresh one.
        boolean first = !afterLogonDone;
        super.afterLogon();
        if (first && afterLogonDone) {
            onTournamentListGotton();
            requestList();
        }
    }

    /**
     * One row per playable tournament: name, time left, own rank, and the entry cost or, once
     * joined, play.
     */
    @Override
    public void onTournamentListGotton() {
        // Clearing first keeps repeated list answers from stacking rows.
        table.clear();
        // The header passes null as its tournament, which gives it the darker background and the
        // smaller font and leaves it without a click listener.
        table.add(row(null, TranslationManager.translate("txtTournamentTableName"), TranslationManager.translate("txtEnd"),
                TranslationManager.translate("txtTournamentTableRank"), TranslationManager.translate("txtCredits"))).row();
        for (XMPPTournament t : MessageReceiver.getInstance().getTournaments(true)) {
            table.add(row(t, t.getName(), TournamentOption.tournamentDistanceString(t.getlEnd()), t.getRank(),
                    t.isJoined() ? TranslationManager.translate("btPlay") : String.valueOf(t.getCost()))).padTop(10).row();
        }
        menuScreenDelegate.getTournamentInfo().updateStartTournament();
        XMPPTournament shown = MessageReceiver.getInstance().getTournamentById(showAfterList);
        if (shown != null) {
            // The id is reset before the details open, so later list refreshes do not open the
            // same tournament again.
            showAfterList = 0;
            showTournamentInfo(shown);
        }
    }

    private SchnopsnActor row(final XMPPTournament t, String... texts) {
        SchnopsnActor row = new SchnopsnActor(gameDelegate);
        // No more texts may be passed than COLUMNS has entries (4); otherwise COLUMNS[i] throws.
        row.setSize(getWidth() - 2 * Globals.EXIT_PAD_X, Globals.BAR_HEIGHT);
        row.addActor(getAssetManager().getBoxRect(row.getWidth(), row.getHeight(), t == null ? Globals.C_TRANSPARENT_MEDIUM : Globals.C_TRANSPARENT_LIGHT));
        float x = 20;
        // Each label starts where the previous one ends: x is 20, then 20 + 0.4w, then 20 + 0.7w,
        // and so on.
        for (int i = 0; i < texts.length; i++) {
            SchnopsnLabel label = getAssetManager().getAlignLabel(texts[i], i == 0 ? Align.left : Align.center, t == null ? Globals.F_VERY_SMALL_SHADOW : Globals.F_SMALL_SHADOW);
            label.setBounds(x, 0, row.getWidth() * COLUMNS[i], row.getHeight());
            row.addActor(label);
            x += label.getWidth();
        }
        if (t != null) {
            row.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    showTournamentInfo(t);
                }
            });
        }
        return row;
    }

    public void showTournamentInfo(XMPPTournament tournament) {
        menuScreenDelegate.getTournamentInfo().fadeIn(tournament);
    }
}
