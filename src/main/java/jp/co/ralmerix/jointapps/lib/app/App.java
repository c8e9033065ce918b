/*
 * Parses an XML description into pages and shows one page at a time, each in a new FrameLayout
 * that becomes the activity's content. loadXml must run before run, because run shows page 1 from
 * the loaded list, and changePage needs the activity that run stores. Each page, line and
 * converted block is linked back to this app during loading. Activity results go to the single
 * registered listener.
 */
package jp.co.ralmerix.jointapps.lib.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.FrameLayout;

import java.util.LinkedList;
import java.util.List;

import jp.co.ralmerix.jointapps.lib.blocks.Block;
import jp.co.ralmerix.jointapps.lib.blocks.RawBlock;

public class App {
	private Activity activity = null;
	private List<Page> pageList = new LinkedList<Page>();
	private Page activePage = null;
	private FrameLayout mainFrame = null;
	private EventListener listener = null;

	public interface EventListener {
		public void onActivityResult(int requestCode, int resultCode,
				Intent data);
	}

	/**
	 * The new page list replaces the old one only after all of its pages, lines and blocks are
	 * linked. Every non-null block on a line is cast to RawBlock and converted with
	 * loadedBlockToLine, and the block it returns gets this app.
	 */
	public void loadXml(Activity activity, String xml) {
		Parser parser = new Parser(activity);
		List<Page> list = parser.parse(xml);
		for (Page page : list) {
			page.setApp(this);
			int n = page.countLine();
			for (int i = 0; i < n; i++) {
				Line line = page.getLine(i);
				line.setPage(page);
				for (Block.BlockType type : Block.BlockType.values()) {
					RawBlock rowblock = (RawBlock) line.getBlock(type);
					if (rowblock != null) {
						Block block = rowblock.loadedBlockToLine(line);
						if (block != null) {
							block.setApp(this);
						}
					}
				}
			}
		}
		pageList = list;
	}

	public void run(Activity activity) {
		this.activity = activity;
		this.activity
				.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		// Pages are matched by getOrder, so the page whose order is 1 is the first one shown.
		changePage(1);
	}

	/**
	 * Does nothing when no pages are loaded. Otherwise a number below 1 is treated as 1, so
	 * changePage(0) shows the page of order 1. If no page has that order, the new frame stays
	 * empty but still becomes the content view.
	 */
	public void changePage(int page) {
		if (pageList.size() == 0) {
			return;
		}
		if (page < 1) {
			page = 1;
		}
		// The old frame and page are torn down before the new page is looked up.
		if (mainFrame != null) {
			mainFrame.removeAllViews();
			mainFrame = null;
		}
		if (activePage != null) {
			activePage.onDestroy();
			activePage = null;
		}
		mainFrame = new FrameLayout(activity);
		for (Page pageObj : pageList) {
			if (pageObj.getOrder() == page) {
				activePage = pageObj;
				break;
			}
		}
		if (activePage != null) {
			activePage.onCreate(mainFrame);
		}
		activity.setContentView(mainFrame);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	/**
	 * Destroys every loaded page, not only the active one, then drops the list.
	 */
	public void onDestroy() {
		for (Page page : pageList) {
			page.onDestroy();
		}
		pageList.clear();
		pageList = null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (listener != null) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	public Activity getActivity() {
		return activity;
	}

	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}
}
