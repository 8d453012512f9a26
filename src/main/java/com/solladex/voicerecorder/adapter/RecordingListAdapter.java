/*
 * Shows a RecyclerView list of recording files, one row_list row per file with name, date,
 * duration, size and a selection overlay. The overlay follows the selection state inherited from
 * SelectableAdapter. Taps and long taps go through each view holder to the ItemClickListener as
 * adapter positions. The adapter works directly on the list it is given, so removals here also
 * change the caller's list. Each removal is announced to the RecyclerView so rows animate out.
 */
package com.solladex.voicerecorder.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solladex.voicerecorder.R;
import com.solladex.voicerecorder.recording.RecordingFile;
import com.solladex.voicerecorder.recording.RecordingHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordingListAdapter extends SelectableAdapter<RecordingListAdapter.RecordingViewHolder> {

	/**
	 * Held by reference and handed back as is by getRecordings.
	 */
	private final List<RecordingFile>recordings;
	private Context context;
	private final RecordingViewHolder.ItemClickListener listener;

	//constructor
	public RecordingListAdapter(List<RecordingFile> recordings,
								RecordingViewHolder.ItemClickListener listener) {
		this.recordings = recordings;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return recordings.size();
	}

	@Override
	public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType)  {
		return inflateViewHolder(parent, viewType);
	}

	public RecordingViewHolder inflateViewHolder(final ViewGroup parent, final int viewType) {
		// The context is captured here and reused in onBindViewHolder, which RecyclerView only
		// calls after a holder has been created.
		context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.row_list, parent, false);
		return new RecordingViewHolder(view, listener);

	}

	public static class RecordingViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener {

		private final TextView nameView,durationView,dateView,sizeView;
		private final View selectedOverlay;
		private final ItemClickListener listener;

		public RecordingViewHolder(View itemView, ItemClickListener listener) {
			super(itemView);
			this.listener = listener;
			nameView = (TextView) itemView.findViewById(R.id.name);
			durationView = (TextView) itemView.findViewById(R.id.duration);
			dateView = (TextView) itemView.findViewById(R.id.dateAndTime);
			sizeView = (TextView) itemView.findViewById(R.id.size);
			selectedOverlay =  itemView.findViewById(R.id.selected_overlay);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			if(listener!=null){
				listener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public boolean onLongClick(View view) {
			// Returning false when there is no listener leaves the long press unhandled.
			return listener != null && listener.onItemLongClick(getAdapterPosition());
		}

		public interface ItemClickListener{
			void onItemClick(int position);
			boolean onItemLongClick(int position);
		}
	}

	@Override
	public void onBindViewHolder(RecordingViewHolder holder, final int position){
		final RecordingFile recording = recordings.get(position);
		holder.nameView.setTextColor(android.support.v4.content.ContextCompat.getColor(
				context, R.color.colorPrimary));
		holder.nameView.setText(RecordingHelper.unescapeName(
				recording.getFile().getName()));

		holder.dateView.setText(RecordingHelper.formatDate(
				recording.getFile().lastModified()));
		holder.durationView.setText(RecordingHelper.formatFileDuration(
				context, recording.getFile()));
		// Bytes are divided by 1000, not 1024, so a 2500-byte file is passed as 2.5.
		holder.sizeView.setText(RecordingHelper.formatSizeKb(
				recording.getFile().length() / 1000.0));
		holder.selectedOverlay.setVisibility(isSelected(position)?
				View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Sorts positions highest first so that removing one never shifts the index of one still to be
	 * removed, then removes each run of consecutive positions in one call. For example [1, 3, 4,
	 * 5] becomes [5, 4, 3, 1], the run 5, 4, 3 goes as removeRange(3, 3), then position 1 alone.
	 * The caller's list is sorted and emptied in place.
	 */
	public void removeItems(List<Integer>selectedPositions){
		Collections.sort(selectedPositions, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				return rhs -lhs;
			}
		});
		while (!selectedPositions.isEmpty() ){
			if (selectedPositions.size()==1){
				int position = selectedPositions.get(0);
				removeItem(position);
				selectedPositions.remove(0);
			} else {
				int count = 1;
				while (selectedPositions.size() > count && selectedPositions.get(count).equals(
						selectedPositions.get(count -1 ) - 1)) {
					count++;
				}
				if (count == 1){
					removeItem(selectedPositions.get(0));
				}
				else{
					// The last entry of the run is its lowest position, where the range starts.
					removeRange(selectedPositions.get(count-1), count);
				}
				for(int i=0; i<count; i++){
					selectedPositions.remove(0);
				}
			}
		}
	}
	private void removeRange(int positionStart, int itemCount) {
		for (int i = 0; i < itemCount; i++) {
			// Removing at the same index repeatedly takes out the following items as the list
			// closes up.
			recordings.remove(positionStart);
		}
		notifyItemRangeRemoved(positionStart, itemCount);
	}

	public List<RecordingFile> getRecordings(){
		return recordings;
	}

	public RecordingFile getItem(int position){
		return recordings.get(position);
	}
	public void removeItem(int position){
		recordings.remove(position);
		notifyItemRemoved(position);
	}
}
