package uk.co.norralio.mobileapp.cola.shop.trails.planner;

import android.content.Context;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.trails.TrailEditorImpl;

/**
 * The base editor already plans: its first addPoint creates a PLANNED trail with one session,
 * and every later point joins that session.
 */
public class PlanningEditorImpl extends TrailEditorImpl implements PlanningEditor {

    /**
     * Prefix of the preference keys that keep the plan across restarts.
     */
    private static final String EDITOR_NAME = "planning_editor";

    @Inject
    public PlanningEditorImpl(Context context) {
        // A singleton outlives the activity it was injected from, so it keeps the application.
        super(context.getApplicationContext());
    }

    @Override
    protected String getEditorName() {
        // This differs from the recording editor's name, so a kept plan and a kept recording never
        // share preference keys.
        return EDITOR_NAME;
    }
}
