/*
 * Tracks which adapter positions are selected and refreshes the affected rows whenever the
 * selection changes. The sparse map only ever holds true entries, and subclasses read it through
 * isSelected while binding. A separately stored active position is independent of the selection.
 */
package com.solladex.voicerecorder.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>{

	private int activePosition;
	private final SparseBooleanArray selectedPositions ;

	SelectableAdapter() {
		this.selectedPositions = new SparseBooleanArray();
	}
	/**
	 * With isMulti the position alone is flipped on or off. Otherwise all other selections are
	 * cleared and the position ends selected only if it was not selected before, so tapping the
	 * sole selected row deselects it.
	 */
	public void toggleSelection(final int position, boolean isMulti){

		final boolean wasSelected = selectedPositions.get(position,false);
		if(isMulti){
			if(wasSelected){
				selectedPositions.delete(position);
			}
			else{
				selectedPositions.put(position, true);
			}
		}
		else{
			clearSelection();

			if(!wasSelected){
				selectedPositions.put(position,true);
			}
		}

		notifyItemChanged(position);
	}


	public int getActivePosition(){
		return activePosition;
	}
	public void clearSelection(){
		// Keys are copied before clearing so each formerly selected row can still be refreshed.
		final List<Integer> selection = getSelectedPositions();
		selectedPositions.clear();
		for(Integer i : selection){
			notifyItemChanged(i);
		}
	}

	public int getSelectedCount() {
		return selectedPositions.size();
	}

	public void setActivePosition(int activePosition){
		this.activePosition = activePosition;
	}
	public List<Integer> getSelectedPositions() {
		final List<Integer> result = new ArrayList<>(selectedPositions.size());
		for (int index=0; index<selectedPositions.size();++index){
			result.add (selectedPositions.keyAt(index));
		}
		return result;
	}

	boolean isSelected(int position) {
		return getSelectedPositions().contains(position);
	}

}
