/*
 * Adapts a list for a ListView in two modes. Each getView call picks the mode by whether the
 * current section provider is a HeaderProvider. In plain mode the item view is recycled directly.
 * In header mode each row is a vertical LinearLayout holding a header FrameLayout and the item
 * view; the row is tagged with an ItemTag, and its header is toggled per row. setHeaderProvider
 * switches the mode and notifies the list, so the visible rows are bound again.
 */
package com.zalvivan.corelibrary.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalvivan.corelibrary.ResourceIds;

import java.util.List;

/**
 * Adapter over a list that inflates itemLayoutResource for each row and hands it to bindView.
 * With a HeaderProvider, each row holds an inline header container
 * (ResourceIds.boadapter_list_item_header) above the item view; its header is shown only for the
 * first item of a section. Such rows are tagged with an ItemTag; without a HeaderProvider the row
 * is the item view itself and its tag is left to bindView.
 */
public abstract class SectionedAdapter<T> extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<T> list;
	private final int itemLayoutResource;
	/**
	 * Null until setHeaderProvider is called; while it is null, every row takes the plain path.
	 */
	private SectionProvider<T> sectionProvider;

	/**
	 * @param fragment the fragment showing the list, or null; not needed by the adapter itself
	 * @param list the items; changes to it are shown after notifyDataSetChanged
	 */
	public SectionedAdapter(Context context, Fragment fragment, List<T> list, int itemLayoutResource) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.itemLayoutResource = itemLayoutResource;
	}

	/**
	 * Fills the item view of a row.
	 */
	protected abstract void bindView(View view, T item, int position);

	public void setHeaderProvider(HeaderProvider<T> headerProvider) {
		this.sectionProvider = headerProvider;
		notifyDataSetChanged();
	}

	public SectionProvider<T> getSectionProvider() {
		return sectionProvider;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids. BaseAdapter's hasStableIds stays false, so ids need not survive
		// changes to the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = getItem(position);

		if (!(sectionProvider instanceof HeaderProvider)) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(itemLayoutResource, parent, false);
			}
			bindView(view, item, position);
			return view;
		}

		HeaderProvider<T> headerProvider = (HeaderProvider<T>) sectionProvider;
		View row = convertView;
		// A recycled view without an ItemTag, such as a plain row left over from before a switch
		// to headers, is not reused; a new wrapper is built instead.
		if (row == null || !(row.getTag() instanceof ItemTag)) {
			LinearLayout layout = new LinearLayout(parent.getContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// The container stays in place; the list view toggles its visibility for the top row.
			// Only the header inside it is hidden for items that do not start a section.
			FrameLayout headerContainer = new FrameLayout(parent.getContext());
			headerContainer.setId(ResourceIds.boadapter_list_item_header);
			// The header is inflated once per wrapper and then rebound on every reuse.
			View headerView = inflater.inflate(headerProvider.getHeaderLayout(), headerContainer, false);
			headerContainer.addView(headerView);
			layout.addView(headerContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// The item view is inflated against the wrapper to get its layout params, then added
			// explicitly because attachToRoot is false.
			View itemView = inflater.inflate(itemLayoutResource, layout, false);
			layout.addView(itemView);

			layout.setTag(new ItemTag(headerView, itemView));
			row = layout;
		}

		ItemTag tag = (ItemTag) row.getTag();
		// For items that do not start a section, only the header is hidden. A recycled row that
		// once started a section therefore shows no stale header, and bindHeader runs only for
		// shown headers.
		if (headerProvider.startsSection(item, position)) {
			tag.headerView.setVisibility(View.VISIBLE);
			headerProvider.bindHeader(tag.headerView, item, position);
		} else {
			tag.headerView.setVisibility(View.GONE);
		}
		// bindView gets the inner item view, not the wrapper, so subclasses see the same kind of
		// view in both modes.
		bindView(tag.itemView, item, position);
		return row;
	}
}
