/*
 * Provides a table that keeps parallel lists of name labels and row actors, so searchText can
 * rebuild its rows to show only those whose label contains the text, ignoring case.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.LinkedList;
import java.util.regex.Pattern;

public class SearchableTable extends Table {
    private LinkedList<SchnopsnLabel> labels;
    private LinkedList<SchnopsnActor> groups;
    private LinkedList<SchnopsnActor> found;


    public SearchableTable() {
        super();
        labels = new LinkedList<>();
        groups = new LinkedList<>();
        found = new LinkedList<>();
    }

    /**
     * The index pairs each label with its group, so both lists must be added to together.
     */
    public void addLabelAndGroup(SchnopsnLabel label, SchnopsnActor group) {
        labels.add(label);
        groups.add(group);
    }


    public void clearSearch() {
        labels.clear();
        groups.clear();
    }

    /**
     * Empty text shows every group. Pattern.quote makes regex characters in the text match
     * literally. A matching error is logged and that row is left out.
     */
    public void searchText(String text) {
        found.clear();
        if (text.equals("")) {
            found.addAll(groups);
        } else {
            for (int i = 0; i < labels.size(); i++) {
                SchnopsnLabel lbl = labels.get(i);
                try{
                if (Pattern.matches(".*" + Pattern.quote(text.toUpperCase()) + ".*", lbl.getText().toString().toUpperCase())) {
                    found.add(groups.get(i));
                }} catch (Exception e){
                    SchnopsnLog.v("SearchableTable REGEX ERROR WITH " + text.toUpperCase() + " and " + lbl.getText().toString().toUpperCase() + " at search!");
                }
            }
        }

        clearChildren();
        for (SchnopsnActor actor : found) {
            add(actor).row();
        }
    }
}
