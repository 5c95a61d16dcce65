/*
 * Lets RecyclerView rows be swiped left or right but not dragged, and paints a layout into the
 * strip a row uncovers while it slides. onChildDraw adds that painting only during a swipe and
 * then hands over to the default drawing. onSwiped is empty here, so a finished swipe has no
 * effect from this class.
 */
package eu.dranotro.android.neutralizer.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;

import eu.dranotro.android.neutralizer.R;

public class ProfileItemSwipeCallback extends ItemTouchHelper.SimpleCallback {

    private View leftView;
    private View rightView;

    public ProfileItemSwipeCallback(Activity activity) {
        // No drag directions (0), both horizontal swipe directions.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent, so these views are never laid out by a window; drawDeleteView
        // measures and lays them out by hand on every frame.
        leftView = inflater.inflate(R.layout.profile_delete_left, null);
        rightView = inflater.inflate(R.layout.profile_delete_right, null);
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) { }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            drawDeleteView(canvas, viewHolder, dX);
        }

        // The default implementation then moves the row itself by dX.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    private void drawDeleteView(Canvas c, RecyclerView.ViewHolder viewHolder, float dX) {
        View itemView = viewHolder.itemView;

        // save/restore undoes the translate, so later drawing on this canvas is not shifted.
        c.save();

        int left;
        // Example: a row spanning 0 to 1080 with dX=120 gives left=0; with dX=-120 it gives
        // left=960, the 120 pixels the row has vacated on the right.
        if (dX > 0) {
            left = itemView.getLeft();
        } else {
            left = ((int)dX) + itemView.getRight();
        }
        c.translate(left, itemView.getTop());

        View drawView = dX > 0 ? leftView : rightView;
        int width = Math.abs((int) dX);
        int height = itemView.getHeight();
        // EXACTLY specs force the view to the uncovered strip's size; with dX=0 the width is 0.
        drawView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        drawView.layout(0, 0, width, height);
        drawView.draw(c);

        c.restore();
    }


}
