/*
 * A ListView that requires a SectionedAdapter, draws a sticky header for the top visible item's
 * section over its children, and can host a SectionIndexOverlay. It registers itself as its own
 * scroll listener and forwards callbacks to any listener a caller sets. On each scroll, onScroll
 * finds the first child tagged with an ItemTag and works out the header height, id and bottom
 * edge; it inflates and binds a new header through the adapter's HeaderProvider when the id
 * changes. dispatchDraw then measures, lays out and draws that view clipped to the top. Drawing,
 * touches and size changes are passed to the overlay once setIndexScroller has set one.
 */
package com.zalvivan.corelibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalvivan.corelibrary.ResourceIds;
import com.zalvivan.corelibrary.adapter.HeaderProvider;
import com.zalvivan.corelibrary.adapter.ItemTag;
import com.zalvivan.corelibrary.adapter.SectionProvider;
import com.zalvivan.corelibrary.adapter.SectionedAdapter;
import com.zalvivan.corelibrary.log.DebugLog;

/**
 * Wrapper class for ListView And Sticky Header
 */
public class StickyGroupHeaderIndexableListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Id of the header currently bound into headerView; a different id triggers a new inflate and
     * bind.
     */
    private Object headerId;
    /**
     * Left, right and top are set on layout; bottom is updated on every draw.
     */
    private Rect headerClipRect = new Rect();

    private View headerView;

    /**
     * Set when a new header is inflated or state is restored, so dispatchDraw measures and lays
     * the header out once before drawing.
     */
    private boolean needsLayout = true;
    private boolean fastScrollEnabled = false;

    /**
     * Sticky header height in pixels; 0 makes the clip rectangle empty, so nothing is drawn.
     */
    private int headerHeight;
    /**
     * Y of the sticky header's bottom edge; the header is drawn at this value minus headerHeight.
     */
    private int headerBottomPosition;

    private OnScrollListener scrollListener;
    SectionIndexOverlay indexScroller = null;
    private GestureDetector gestureDetector = null;

    public StickyGroupHeaderIndexableListView(Context context) {
        super(context);
        // The super call is needed because this class's setOnScrollListener only stores the
        // caller's listener; calling it would not register the list itself.
        super.setOnScrollListener(this);
    }

    public StickyGroupHeaderIndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);

    }

    public StickyGroupHeaderIndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // onScroll casts the adapter to SectionedAdapter. It also accepts a HeaderViewListAdapter
        // wrapping one, since ListView wraps the adapter when header or footer views are added.
        // A null adapter clears the list.
        if (adapter != null && !(adapter instanceof SectionedAdapter)) {
            throw new IllegalArgumentException("Adapter must be a subclass of " + SectionedAdapter.class.getName());
        }

        // Keeps the overlay's position lookups reading the new data.
        if (indexScroller != null) {
            indexScroller.setAdapter(adapter);
        }

        super.setAdapter(adapter);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The caller's listener is notified before any header work, including the early returns
        // below.
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        SectionedAdapter adapter;
        if (getAdapter() == null || getAdapter().getCount() <= 0) {
            return;
        } else if (getAdapter() instanceof SectionedAdapter) {
            adapter = (SectionedAdapter) getAdapter();
        } else if (getAdapter() instanceof HeaderViewListAdapter) {
            adapter = (SectionedAdapter) ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter();
        } else {
            throw new RuntimeException("Unexpected adapter type");
        }

        // A null adapter, set with header views still in the list, leaves them wrapping nothing.
        SectionProvider sectionProvider = adapter != null ? adapter.getSectionProvider() : null;
        // Sticky headers need a section provider that is a HeaderProvider; otherwise nothing is
        // updated.
        if (adapter == null || adapter.getCount() <= 0 || !(sectionProvider instanceof HeaderProvider)) {
            return;
        }

        HeaderProvider headerProvider = (HeaderProvider) adapter.getSectionProvider();

        // The firstVisibleItem argument is replaced by an adapter position: the list position
        // minus header views, clamped to the items. A visible list header view therefore maps to
        // adapter item 0, and a footer view to the last item.
        firstVisibleItem = getFirstVisiblePosition() - getHeaderViewsCount();

        if (firstVisibleItem < 0) {
            firstVisibleItem = 0;
        } else if (firstVisibleItem >= adapter.getCount()) {
            firstVisibleItem = adapter.getCount() - 1;
        }

        Object item = adapter.getItem(firstVisibleItem);

        DebugLog.debug("firstvisibleposition: " + firstVisibleItem);

        // Finds the first child whose tag is an ItemTag, skipping list header views. Example: a
        // header view at child 0 and an item at child 1 give wantedViewPosition 1.
        Object tag = getChildCount() > 0 ? getChildAt(0).getTag() : null;
        int wantedViewPosition = 0;

        // search our view for the first item
        for (int i = 0; i < getChildCount(); i++) {
            if (tag != null && tag instanceof ItemTag) {
                break;
            } else {
                wantedViewPosition++;
                tag = i + 1 < getChildCount() ? getChildAt(i + 1).getTag() : null;
            }
        }

        // Only list header or footer views are on screen: no sticky header is drawn.
        if (wantedViewPosition == getChildCount()) {
            headerHeight = 0;
            headerBottomPosition = getPaddingTop();
            return;
        }

        DebugLog.debug("wantedViewPosition " + wantedViewPosition);

        View header = getChildAt(wantedViewPosition);
        // Each item row must contain a view with id boadapter_list_item_header, whose current
        // height becomes the sticky header height.
        int headerPaddingHeight = header.findViewById(ResourceIds.boadapter_list_item_header).getHeight();

        // if it is the first item of a section then take its header size
        if (headerProvider.startsSection(item, firstVisibleItem)) {
            headerHeight = headerPaddingHeight;
        }

        // When the top child is an item, its inline header is hidden (INVISIBLE keeps its space)
        // under the sticky one. When a list header view is above it, the inline header shows and
        // the sticky header collapses to 0.
        if (wantedViewPosition == 0) {
            header.findViewById(ResourceIds.boadapter_list_item_header).setVisibility(View.INVISIBLE);
        } else {
            header.findViewById(ResourceIds.boadapter_list_item_header).setVisibility(View.VISIBLE);
            headerHeight = 0;
        }

        Object headerId = headerProvider.getHeaderId(item, firstVisibleItem);

        // A null id while a list header view is on top makes the id compare unequal when items
        // reach the top again.
        if (wantedViewPosition != 0) {
            headerId = null;
        }

        // Any change of id, including to or from null, inflates the layout again and binds it to
        // the top item; an equal id reuses the bound view.
        if ((this.headerId == null && headerId != null) || (this.headerId != null && !this.headerId.equals(headerId))) {
            DebugLog.debug("HeaderId: " + headerId);
            this.headerId = headerId;
            needsLayout = true;
            headerView = LayoutInflater.from(getContext()).inflate(headerProvider.getHeaderLayout() , null);
            headerProvider.bindHeader(headerView, item, firstVisibleItem);
        }

        if (firstVisibleItem < adapter.getCount() - 1) {
            Object nextItem = adapter.getItem(firstVisibleItem + 1);
            // Push-up effect: when the next item starts a section and its top is above
            // headerHeight, the sticky header's bottom follows the current item's bottom. Example:
            // headerHeight 40, current child top -10 and height 40 gives a bottom of 30. A next
            // item that is not on screen leaves the header in place.
            if (headerProvider.startsSection(nextItem, firstVisibleItem + 1) && wantedViewPosition + 1 < getChildCount()
                    && getChildAt(wantedViewPosition + 1).getTop() < headerHeight) {
                headerBottomPosition = header.getTop() + header.getHeight();
            } else {
                headerBottomPosition = headerHeight + getPaddingTop();
            }
        } else {
            // The last item has no next item to push against, so the header stays pinned below the
            // top padding.
            headerBottomPosition = headerHeight + getPaddingTop();
        }

        int childCount = getChildCount();
        // Makes inline headers visible again in every row below the top item, since rows that
        // scroll away from the top may still carry INVISIBLE; rows without that view are skipped.
        for (int i = wantedViewPosition + 1; i < childCount; i++) {
            View childView = getChildAt(i);

            View headerLayout = childView.findViewById(ResourceIds.boadapter_list_item_header);

            if (headerLayout == null)
                continue;

            headerLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the sticky header is painted over them.
        super.dispatchDraw(canvas);

        if (headerView == null) {
            return;
        }

        DebugLog.debug("headerBottomPosition: " + headerBottomPosition + "    headerHeight: " + headerHeight);
        if (needsLayout) {
            needsLayout = false;
            // Measured at exactly the list width with an unconstrained height, then laid out with
            // the headerHeight current at that moment.
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            headerView.measure(widthSpec, heightSpec);
            headerView.layout(getLeft() + getPaddingLeft(), 0, getRight() - getPaddingRight(), headerHeight);
            headerClipRect.left = getPaddingLeft();
            headerClipRect.right = getWidth() - getPaddingRight();
            headerClipRect.top = getPaddingTop();
        }
        // Example: headerBottomPosition 30 and headerHeight 40 give headerTop -10; the clip starts
        // at the top padding, so the header looks pushed up by 10 px.
        int headerTop = headerBottomPosition - headerHeight;
        headerClipRect.bottom = headerTop + headerHeight;

        // Save and restore keep the clip and translation from affecting later drawing, such as the
        // index overlay in draw.
        canvas.save();
        canvas.clipRect(headerClipRect);

        canvas.translate(getPaddingLeft(), headerTop);
        headerView.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Forces the next draw to measure and lay out the header again.
        needsLayout = true;
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        this.scrollListener = l;
    }

    @Override
    public boolean isFastScrollEnabled() {
        return fastScrollEnabled;
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        fastScrollEnabled = enabled;
        if (fastScrollEnabled) {
            if (indexScroller != null && getAdapter() != null) {
                indexScroller.setAdapter(getAdapter());
            }
        } else {
            if (indexScroller != null) {
                indexScroller.hide();
                indexScroller = null;
            }
        }
    }

    /**
     * The overlay is dereferenced whenever an adapter is already set, so pass a non-null one.
     */
    public void setIndexScroller(SectionIndexOverlay sectionIndexOverlay) {
        indexScroller = sectionIndexOverlay;
        if (getAdapter() != null) {
            indexScroller.setAdapter(getAdapter());
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The overlay is painted after the whole list, scrollbars included, so it sits on top.
        super.draw(canvas);
        if (indexScroller != null) {
            indexScroller.drawIndex(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The overlay sees each touch first; events it does not consume go to a lazily created
        // gesture detector, where a fling shows the bar, and then to the normal list handling.
        if (indexScroller != null && indexScroller.handleTouch(ev)) {
            return true;
        } else {
            if (indexScroller != null) {
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                            if (indexScroller != null) {
                                indexScroller.show();
                            }
                            return super.onFling (e1, e2, velocityX, velocityY);
                        }
                    });
                }
                gestureDetector.onTouchEvent(ev);
            }
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touches reach the rows' own widgets; the list takes them over as ListView does, and the
        // index bar gets the ones that no row widget consumes through onTouchEvent.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The overlay recomputes its bar rectangle from the new size.
        super.onSizeChanged(w, h, oldw, oldh);
        if (indexScroller != null) {
            indexScroller.setSize(w, h, oldw, oldh);
        }
    }

}
