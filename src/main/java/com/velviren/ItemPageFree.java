/*
 * Item page whose action button always reads play and, whatever the state, calls clickOnFreeGame
 * instead of downloading.
 */
package com.velviren;

/*
 * The page of a free game: the action button opens its store page
 */
public class ItemPageFree extends ItemPageYT {

	@Override
	protected void updateActionButton(int state) {
		actionButton.setText(R.string.play_apk);
	}

	@Override
	protected void actionButtonPressed() {
		clickOnFreeGame(game);
	}
}
