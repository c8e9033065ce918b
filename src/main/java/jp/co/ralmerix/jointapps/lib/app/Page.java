package jp.co.ralmerix.jointapps.lib.app;

import android.widget.FrameLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.Block;
import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.blocks.BlockData;
import jp.co.ralmerix.jointapps.lib.blocks.BlockExpression;
import jp.co.ralmerix.jointapps.lib.blocks.BlockTrigger;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.event.Event;

/**
 * アプリ内の1画面情報を保持する
 *
 */
public class Page {
	/**
	 * 処理の実行順序
	 */
	private int order = 0;

	/**
	 * 処理ラインリスト
	 */
	private List<Line> lineList = null;

	/**
	 * 親画面
	 */
	private FrameLayout layout = null;

	/**
	 * 親アプリ情報
	 */
	private App parentApp = null;

	/**
	 * 現在の処理ライン
	 */
	private Line activeLine = null;

	/**
	 * インスタンス初期化
	 */
	public Page() {
		this.lineList = new LinkedList<Line>();
		this.layout = null;
		this.parentApp = null;
	}

	/**
	 * 処理の実行順序を設定する
	 * @param order	処理の実行順序
	 */
	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * 処理の実行順序を取得する
	 * @return	処理の実行順序
	 */
	public int getOrder() {
		return this.order;
	}

	/**
	 * 初期処理を行う
	 * @param layout	親画面
	 */
	public void onCreate(FrameLayout layout) {
		// This must be set before any line runs, because lines pass getLayout() to their data
		// blocks and use it to start activities.
		this.layout = layout;

		for(Line line : this.lineList)
			line.onCreate(layout);

		// トリガを持たないラインは即時実行する
		for(Line line : this.lineList) {
			BlockTrigger trigger = (BlockTrigger)line.getBlock(Block.BlockType.TRIGGER);
			if(trigger == null) {
				Map<String, Data> params = new HashMap<String, Data>();
				Event e = new Event(Event.EventType.EVENT_TRIGGER, params);
				line.onTriggerEvent(e);
			}
		}
	}

	/**
	 * ブロック群からなる処理ラインを追加する
	 * @param trigger		{@link BlockTrigger} 処理トリガ
	 * @param expression	{@link BlockExpression} 条件
	 * @param action		{@link BlockAction} 処理内容
	 * @param data			{@link BlockData} データ処理
	 */
	public void addLine(BlockTrigger trigger, BlockAction action, BlockExpression expression, BlockData data) {
		Line line = new Line(this);
		line.setBlock(trigger);
		line.setBlock(action);
		line.setBlock(expression);
		line.setBlock(data);

		// Unlike addLine(Line), this does not sort. The new line keeps order 0 and stays at the
		// end until the next sort.
		this.lineList.add(line);
	}

	/**
	 * 処理ラインを追加する
	 * @param line	{@link Line}
	 */
	public void addLine(Line line) {
		this.lineList.add(line);

		// Collections.sort is stable, so lines with equal order keep the order in which they were
		// added.
		Collections.sort(this.lineList, new Line.LineCompare());
	}

	/**
	 * 保持している処理ラインの数を取得する
	 * @return	保持している処理ラインの数
	 */
	public int countLine() {
		return this.lineList.size();
	}

	/**
	 * 指定された位置にある {@link Line} を取得する
	 * @param n		{@link Line} の位置
	 * @return		{@link Line}
	 */
	public Line getLine(int n) {
		// An index out of range returns null rather than throwing.
		return n >= 0 && n < this.lineList.size() ? this.lineList.get(n) : null;
	}

	/**
	 * 親画面を取得する
	 * @return {@link FrameLayout}
	 */
	public FrameLayout getLayout() {
		return this.layout;
	}

	/**
	 * 親アプリケーション情報を設定する
	 * @param app	アプリケーション情報
	 */
	public void setApp(App app) {
		this.parentApp = app;
	}

	/**
	 * 親アプリへ指定したページへの遷移を依頼する
	 * @param page	遷移したい先のページ
	 */
	public void changePage(int page) {
		if(this.parentApp != null)
			this.parentApp.changePage(page);
	}

	/**
	 * 処理実行のアクティブなラインの通知を受ける
	 * @param line	{@link Line}
	 */
	public void onActiveLine(Line line) {
		// もし現在アクティブな処理がある場合には非アクティブにする
		if(this.activeLine != line) {
			if(this.activeLine != null)
				this.activeLine.onDeactive();

			this.activeLine = line;
		}

		this.activeLine.onInitialize();
	}

	/**
	 * 終了処理を行う
	 */
	public void onDestroy() {
		if(this.lineList != null) {
			for(Line line : this.lineList)
				line.onDestroy();
		}

	}

	/**
	 * Pageを比較するための {@link Comparator} 実装クラス
	 *
	 */
	public static class PageCompare implements Comparator<Page> {
		/**
		 * Page同士を比較する
		 */
		@Override
		public int compare(Page page1, Page page2) {
			return page1.getOrder() - page2.getOrder();
		}
	};
}
