// Stand-in for AndroidX RecyclerView's androidx.recyclerview.widget.RecyclerView (not served as a
// jar). Every item of the adapter gets a holder, created per view type (reusing recycled holders)
// and bound; the holders' views are stacked along the layout manager's orientation, item
// decorations add their offsets and draw, and the list scrolls by dragging or scrollToPosition.
// It does not recycle off-screen views while scrolling.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private ItemAnimator itemAnimator;
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<ViewHolder> holders = new ArrayList<>();
    private final SparseArray<List<ViewHolder>> pool = new SparseArray<>();
    private final State state = new State();
    private final Rect offsets = new Rect();
    private int contentLength;
    private int pendingScrollPosition = NO_POSITION;
    private float lastTouch;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        requestLayout();
    }

    /**
     * The animator is stored but never read in this stub, so item changes are never animated,
     * unlike RecyclerView.
     */
    public void setItemAnimator(ItemAnimator animator) {
        itemAnimator = animator;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        setWillNotDraw(false);
        requestLayout();
        invalidate();
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.recyclerViews.remove(this);
        recycleAll();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerViews.add(this);
            rebuild();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void scrollToPosition(int position) {
        if (position < 0 || position >= holders.size()) return;
        if (isLaidOut() && !isLayoutRequested()) {
            View item = holders.get(position).itemView;
            scrollToOffset(vertical() ? item.getTop() - getPaddingTop() : item.getLeft() - getPaddingLeft());
        } else {
            pendingScrollPosition = position;
        }
    }

    private boolean vertical() {
        // Any layout manager other than a LinearLayoutManager, including none at all, stacks items
        // vertically here, whereas RecyclerView with no layout manager skips layout and shows
        // nothing.
        return !(layoutManager instanceof LinearLayoutManager)
                || ((LinearLayoutManager) layoutManager).orientation == LinearLayoutManager.VERTICAL;
    }

    @SuppressWarnings("unchecked")
    private void recycleAll() {
        for (ViewHolder holder : holders) {
            if (adapter != null) adapter.onViewRecycled(holder);
            holder.position = NO_POSITION;
            List<ViewHolder> free = pool.get(holder.itemViewType);
            if (free == null) pool.put(holder.itemViewType, free = new ArrayList<>());
            free.add(holder);
        }
        holders.clear();
        removeAllViews();
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        recycleAll();
        for (int position = 0, n = adapter.getItemCount(); position < n; position++) {
            int type = adapter.getItemViewType(position);
            List<ViewHolder> free = pool.get(type);
            ViewHolder holder = free != null && !free.isEmpty()
                    ? free.remove(free.size() - 1)
                    : adapter.onCreateViewHolder(this, type);
            holder.itemViewType = type;
            holder.position = position;
            holders.add(holder);
            adapter.onBindViewHolder(holder, position);
            addView(holder.itemView);
        }
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    void rebind(int position) {
        if (position < 0 || position >= holders.size() || position >= adapter.getItemCount()
                || adapter.getItemViewType(position) != holders.get(position).itemViewType) {
            rebuild();
            return;
        }
        adapter.onBindViewHolder(holders.get(position), position);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        boolean vertical = vertical();
        int along = 0, across = 0;
        int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (ViewHolder holder : holders) {
            View child = holder.itemView;
            if (child.getVisibility() == GONE) continue;
            itemOffsets(child);
            if (vertical) {
                measureChildWithMargins(child, widthSpec, offsets.left + offsets.right, free, 0);
            } else {
                measureChildWithMargins(child, free, 0, heightSpec, offsets.top + offsets.bottom);
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin + offsets.left + offsets.right;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin + offsets.top + offsets.bottom;
            along += vertical ? h : w;
            across = Math.max(across, vertical ? w : h);
        }
        int w = (vertical ? across : along) + getPaddingLeft() + getPaddingRight();
        int h = (vertical ? along : across) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
    }

    private void itemOffsets(View child) {
        offsets.setEmpty();
        Rect one = new Rect();
        for (ItemDecoration decoration : decorations) {
            one.setEmpty();
            decoration.getItemOffsets(one, child, this, state);
            offsets.left += one.left;
            offsets.top += one.top;
            offsets.right += one.right;
            offsets.bottom += one.bottom;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean vertical = vertical();
        int x = getPaddingLeft(), y = getPaddingTop();
        for (ViewHolder holder : holders) {
            View child = holder.itemView;
            if (child.getVisibility() == GONE) continue;
            itemOffsets(child);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int left = x + offsets.left + lp.leftMargin;
            int top = y + offsets.top + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            if (vertical) {
                y = top + child.getMeasuredHeight() + lp.bottomMargin + offsets.bottom;
            } else {
                x = left + child.getMeasuredWidth() + lp.rightMargin + offsets.right;
            }
        }
        contentLength = vertical ? y + getPaddingBottom() : x + getPaddingRight();
        if (pendingScrollPosition != NO_POSITION && pendingScrollPosition < holders.size()) {
            View item = holders.get(pendingScrollPosition).itemView;
            pendingScrollPosition = NO_POSITION;
            scrollToOffset(vertical ? item.getTop() - getPaddingTop() : item.getLeft() - getPaddingLeft());
        } else {
            scrollToOffset(vertical ? getScrollY() : getScrollX());
        }
    }

    private void scrollToOffset(int offset) {
        int max = Math.max(0, contentLength - (vertical() ? getHeight() : getWidth()));
        int clamped = Math.max(0, Math.min(offset, max));
        if (vertical()) scrollTo(0, clamped); else scrollTo(clamped, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float at = vertical() ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch = at;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(at - lastTouch) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    lastTouch = at;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float at = vertical() ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            // Scrolling follows the finger only, with no fling after release and no edge glow,
            // unlike RecyclerView.
            case MotionEvent.ACTION_DOWN:
                lastTouch = at;
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollToOffset((vertical() ? getScrollY() : getScrollX()) + Math.round(lastTouch - at));
                lastTouch = at;
                return true;
            default:
                dragging = false;
                return true;
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        return vertical() ? contentLength : super.computeVerticalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return vertical() ? super.computeHorizontalScrollRange() : contentLength;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : decorations) decoration.onDraw(canvas, this, state);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams
                ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> recyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void onViewRecycled(VH holder) {
        }

        /**
         * The rebuild runs synchronously inside the call, whereas RecyclerView defers it to its
         * next layout pass.
         */
        public final void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<>(recyclerViews)) view.rebuild();
        }

        /**
         * Only the holder's view type is compared, and the item is rebound at once with no change
         * animation, whereas RecyclerView rebinds during its next layout pass.
         */
        public final void notifyItemChanged(int position) {
            for (RecyclerView view : new ArrayList<>(recyclerViews)) view.rebind(position);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getBindingAdapterPosition() {
            return position;
        }

        public final int getItemViewType() {
            return itemViewType;
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ItemAnimator {
    }

    public static class State {
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }
}
