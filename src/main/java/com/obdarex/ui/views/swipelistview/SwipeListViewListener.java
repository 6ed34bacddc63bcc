/*
 * Callbacks that a swipeable list sends to report item positions opening and closing, finger
 * movement, front and back view clicks, dismissed positions in reverse order, choice mode changes,
 * and reaching the first or last item. onChangeSwipeMode is the only callback whose int return
 * value goes back to the list.
 */
package com.obdarex.ui.views.swipelistview;

public interface SwipeListViewListener {

	void onOpened(int position, boolean toRight);

	void onClosed(int position, boolean fromRight);

	void onListChanged();

	void onMove(int position, float x);

	void onStartOpen(int position, int action, boolean right);

	void onStartClose(int position, boolean right);

	void onClickFrontView(int position);

	void onClickBackView(int position);

	void onDismiss(int[] reverseSortedPositions);

	int onChangeSwipeMode(int position);

	void onChoiceChanged(int position, boolean selected);

	void onChoiceStarted();

	void onChoiceEnded();

	void onFirstListItem();

	void onLastListItem();
}
