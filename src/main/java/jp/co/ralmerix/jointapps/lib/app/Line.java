/*
 * Groups up to one block of each type (trigger, data, expression, action) into one processing line
 * that belongs to a Page, and serves as the event listener for those blocks. The typed setBlock
 * overloads register the line as the block's listener and store the block under its type. onCreate
 * prepares the data, expression and trigger blocks. A trigger event then reads values from the
 * data and expression blocks, passes the merged map through the action, and writes the result back
 * to the expression and data blocks. Action events either switch pages or launch a share chooser
 * through the parent Page, and LineCompare sorts lines by their order value.
 */
package jp.co.ralmerix.jointapps.lib.app;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.Block;
import jp.co.ralmerix.jointapps.lib.blocks.BlockAction;
import jp.co.ralmerix.jointapps.lib.blocks.BlockData;
import jp.co.ralmerix.jointapps.lib.blocks.BlockExpression;
import jp.co.ralmerix.jointapps.lib.blocks.BlockTrigger;
import jp.co.ralmerix.jointapps.lib.blocks.RawBlock;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.data.StringData;
import jp.co.ralmerix.jointapps.lib.event.Event;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * アプリ内の1つの処理ライン(トリガ・データ・アクション・式)を保持する
 *
 */
public class Line implements BlockTrigger.EventListener, BlockData.EventListener, BlockAction.EventListener, BlockExpression.EventListener {
	/**
	 * 処理の実行順序
	 */
	private int order = 0;

	/**
	 * 処理に要するブロック群
	 */
	private Map<Block.BlockType, Block> blockMap = null;

	/**
	 * 親画面情報
	 */
	private Page parentPage = null;

	/**
	 * インスタンスを構築する
	 * @param parentPage	親画面情報
	 */
	public Line(Page parentPage) {
		// Blocks are keyed by BlockType, so a line holds at most one block per type, and setting a
		// second block of a type replaces the first.
		this.blockMap = new HashMap<Block.BlockType, Block>();

		// Must be non-null before onTriggerEvent or onExpressionEvent runs, since both call it
		// without a check; setPage can supply it later.
		this.parentPage = parentPage;
	}

	/**
	 * 処理の実行順序を設定する
	 * @param order	処理の実行順序
	 */
	public void setOrder(int order) {
		// Read by LineCompare; Page.addLine(Line) re-sorts its list by this value after every add.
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
	 * 親画面情報を設定する
	 * @param page	親画面情報
	 */
	public void setPage(Page page) {
		this.parentPage = page;
	}

	/**
	 * 初期処理を行う
	 * @param layout	親画面
	 */
	public void onCreate(FrameLayout layout) {
		// Blocks are created in a fixed order: data, then expression, then trigger, so the trigger
		// is set up after the blocks it feeds.
		BlockData blockData = (BlockData)this.blockMap.get(Block.BlockType.DATA);
		if(blockData != null) {
			Log.i("JointApps", blockData.getClass().getName() + " onCreate call");
			blockData.onCreate();
		}

		BlockExpression blockExpression = (BlockExpression)this.blockMap.get(Block.BlockType.EXPRESSION);
		if(blockExpression != null) {
			try {
				Log.i("JointApps", blockExpression.getClass().getName() + " onCreate call");
				blockExpression.onCreate(layout);
			} catch(BlockRuntimeException ex) {
				// A failure in one block is logged and does not stop the remaining blocks from
				// being created.
				Log.e("JointApps", blockExpression.getClass().getName() + "でエラーが発生しました", ex);
			}
		}

		BlockTrigger blockTrigger = (BlockTrigger)this.blockMap.get(Block.BlockType.TRIGGER);
		if(blockTrigger != null) {
			try {
				Log.i("JointApps", blockTrigger.getClass().getName() + " onCreate call");
				blockTrigger.onCreate(layout);
			} catch(BlockRuntimeException ex) {
				Log.e("JointApps", blockTrigger.getClass().getName() + "でエラーが発生しました", ex);
			}
		}
	}

	/**
	 * 処理開始時処理を行う
	 */
	public void onInitialize() {
		if(this.blockMap != null) {
			// Iteration follows HashMap key order, so no particular block type is guaranteed to
			// receive onInitialize first.
			for(Block.BlockType blockType : this.blockMap.keySet()) {
				Block block = this.blockMap.get(blockType);
				Log.i("JointApps", block.getClass().getName() + " onInitialize call");
				// Page.onActiveLine calls this every time the line fires, not only the first time.
				block.onInitialize();
			}
		}
	}

	/**
	 * 処理停止時処理を行う
	 */
	public void onDeactive() {
		if(this.blockMap != null) {
			for(Block.BlockType blockType : this.blockMap.keySet()) {
				Block block = this.blockMap.get(blockType);
				Log.i("JointApps", block.getClass().getName() + " onDeactive call");
				// Page calls this on the previously active line when a different line becomes
				// active.
				block.onDeactive();
			}
		}
	}

	/**
	 * 終了時処理を行う
	 */
	public void onDestroy() {
		if(this.blockMap != null) {
			for(Block.BlockType blockType : this.blockMap.keySet()) {
				Block block = this.blockMap.get(blockType);
				Log.i("JointApps", block.getClass().getName() + " onDestroy call");
				block.onDestroy();
			}
		}
	}

	/**
	 * {@link BlockTrigger} を設定する。
	 * @param trigger	{@link BlockTrigger}
	 */
	public void setBlock(BlockTrigger trigger) {
		if(trigger != null) {
			// Registering this line as listener is what routes the trigger's events to
			// onTriggerEvent.
			trigger.setListener(this);
			this.blockMap.put(Block.BlockType.TRIGGER, trigger);
		}
	}

	/**
	 * {@link BlockAction} を設定する。
	 * @param action	{@link BlockAction}
	 */
	public void setBlock(BlockAction action) {
		if(action != null) {
			action.setEventListener(this);
			this.blockMap.put(Block.BlockType.ACTION, action);
		}
	}

	/**
	 * {@link BlockExpression} を設定する。
	 * @param expression	{@link BlockExpression}
	 */
	public void setBlock(BlockExpression expression) {
		if(expression != null) {
			expression.setEventListener(this);
			this.blockMap.put(Block.BlockType.EXPRESSION, expression);
		}
	}

	/**
	 * {@link BlockData} を設定する。
	 * @param data	{@link BlockData}
	 */
	public void setBlock(BlockData data) {
		if(data != null) {
			data.setEventListener(this);
			this.blockMap.put(Block.BlockType.DATA, data);
		}
	}

	/**
	 * {@link Block} をそのブロックタイプで設定する。
	 * @param block	{@link Block}
	 */
	public void setBlock(RawBlock block) {
		// No listener is attached, so a RawBlock's events never reach this line; it only fills the
		// slot for its own type, replacing any block already there.
		this.blockMap.put(block.getBlockType(), block);
	}

	/**
	 * 指定されたタイプのブロックを取得する。
	 * 指定されたブロックが無い場合、null が返る。
	 * @param type	ブロックタイプ
	 * @return	{@link Block}
	 */
	public Block getBlock(Block.BlockType type) {
		// Returns null when no block of that type has been set.
		return this.blockMap != null && this.blockMap.containsKey(type) ? this.blockMap.get(type) : null;
	}

	/**
	 * 指定されたタイプのブロックを削除する。
	 * @param type	ブロックタイプ
	 */
	public void clearBlock(Block.BlockType type) {
		// Clearing a type that is not present does nothing.
		if(this.blockMap.containsKey(type))
			this.blockMap.remove(type);
	}

	/**
	 * トリガイベント処理を実装
	 */
	@Override
	public void onTriggerEvent(Event e) {
		// The page is notified first, so any previously active line is deactivated and every block
		// of this line gets onInitialize before processing starts.
		this.parentPage.onActiveLine(this);

		Map<String, Data> params = null;

		BlockData blockData = (BlockData)this.getBlock(Block.BlockType.DATA);
		if(blockData != null) {
			try {
				Log.i("JointApps", blockData.getClass().getName() + " getData call");
				params = blockData.getData(this.parentPage.getLayout());
			} catch(BlockRuntimeException ex) {
				Log.e("JointApps", blockData.getClass().getName() + "でエラーが発生しました", ex);
			}
		}
		// A missing data block or a failed read leaves an empty map, so the merge below always has
		// a map to write into.
		if(params == null)
			params = new HashMap<String, Data>();

		Map<String, Data> exParams = null;

		BlockExpression blockExpression = (BlockExpression)this.getBlock(Block.BlockType.EXPRESSION);
		if(blockExpression != null) {
			try {
				Log.i("JointApps", blockExpression.getClass().getName() + " getData call");
				exParams = blockExpression.getData();
			} catch(BlockRuntimeException ex) {
				Log.e("JointApps", blockExpression.getClass().getName() + "でエラーが発生しました", ex);
			}
		}

		// Expression values are laid over data values, and a duplicate key takes the expression's
		// value: data {A:1, B:2} plus expression {B:5} gives {A:1, B:5}.
		if(exParams != null) {
			for(String key : exParams.keySet())
				params.put(key, exParams.get(key));
		}

		BlockAction blockAction = (BlockAction)this.getBlock(Block.BlockType.ACTION);
		if(blockAction != null) {
			try {
				Log.i("JointApps", blockAction.getClass().getName() + " onProcess call");
				// The action's return value replaces params entirely. If the action throws, params
				// keeps the merged input. Any exception is caught here, not only
				// BlockRuntimeException.
				params = blockAction.onProcess(params);
			} catch(Exception ex) {
				Log.e("JointApps", blockAction.getClass().getName() + "でエラーが発生しました", ex);
			}
		}

		// Results go to the expression block first and then to the data block, which writes them
		// to the page layout.
		if(blockExpression != null) {
			try {
				Log.i("JointApps", blockExpression.getClass().getName() + " setData call");
				blockExpression.setData(params);
			} catch(BlockRuntimeException ex) {
				Log.e("JointApps", blockExpression.getClass().getName() + "でエラーが発生しました", ex);
			}
		}

		if(blockData != null) {
			try {
				Log.i("JointApps", blockData.getClass().getName() + " setData call");
				blockData.setData(this.parentPage.getLayout(), params);
			} catch(BlockRuntimeException ex) {
				Log.e("JointApps", blockData.getClass().getName() + "でエラーが発生しました", ex);
			}
		}
	}

	/**
	 * データイベント処理を実装
	 */
	@Override
	public void onDataEvent(Event e) {
		BlockAction blockAction = (BlockAction)this.getBlock(Block.BlockType.ACTION);
		// The event's own parameters are the input here; the data block is not read, and only the
		// expression block receives the result.
		Map<String, Data> actionData = e.getParams();

		if(blockAction != null) {
			try {
				Log.i("JointApps", blockAction.getClass().getName() + " onProcess call");
				actionData = blockAction.onProcess(actionData);
			} catch(Exception ex) {
				Log.e("JointApps", blockAction.getClass().getName() + "でエラーが発生しました", ex);
			}
		}

		BlockExpression blockExpression = (BlockExpression)this.getBlock(Block.BlockType.EXPRESSION);
		if(blockExpression != null) {
			try {
				Log.i("JointApps", blockExpression.getClass().getName() + " setData call");
				blockExpression.setData(actionData);
			} catch(BlockRuntimeException ex) {
				Log.e("JointApps", blockExpression.getClass().getName() + "でエラーが発生しました", ex);
			}
		}
	}

	/**
	 * アクションイベント処理を実装
	 */
	@Override
	public void onActionEvent(Event e) {
		if(e.getEventType().equals(Event.EventType.EVENT_PAGE_CHANGE)) {
			if(this.parentPage != null) {
				StringData pageNo = (StringData)e.getParams().get("PAGE");
				if(pageNo != null) {
					// The PAGE value must be a decimal integer: "3" calls changePage(3). A
					// non-numeric value throws NumberFormatException, which is not caught here.
					int nextPageNo = Integer.parseInt(pageNo.getData());
					this.parentPage.changePage(nextPageNo);
				}
			}
		} else if(e.getEventType().equals(Event.EventType.EVENT_SEND_INTENT)) {
			if(this.parentPage != null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// The index is pre-incremented, so the first key read is TYPE_1, and the loop
				// stops at the first missing number.
				int iIndex = 0;
				StringData type = null;

				// TYPE_1, TYPE_2 ... と連番のパラメータが途切れるまで読み込む
				while(true) {
					type = (StringData)e.getParams().get("TYPE_" + ++iIndex);
					if(type == null)
						break;
					// Each pass overwrites the MIME type. With TYPE_1 and TYPE_2 present and
					// TYPE_3 absent, the loop runs twice and the intent keeps TYPE_2's type.
					intent.setType(type.getData());

					StringData extraName = (StringData)e.getParams().get("EXTRA_NAME_" + iIndex);
					StringData extraFile = (StringData)e.getParams().get("EXTRA_FILE_" + iIndex);
					StringData extraData = (StringData)e.getParams().get("EXTRA_DATA_" + iIndex);
					// A file extra takes precedence: EXTRA_FILE_n is parsed as a Uri. Otherwise
					// EXTRA_DATA_n is added as a string. If neither is present, that index adds no
					// extra.
					if(extraName != null && extraFile != null) {
						Log.i(this.getClass().getName(), "Intent execute [" + extraName.getData() + "][" + extraFile.getData() + "]");
						intent.putExtra(extraName.getData(), Uri.parse(extraFile.getData()));
					} else if(extraName != null && extraData != null) {
						Log.i(this.getClass().getName(), "Intent execute [" + extraName.getData() + "][" + extraData.getData() + "]");
						intent.putExtra(extraName.getData(), extraData.getData());
					}
				}


				// The chooser is started even when no TYPE_1 was found, with no type and no
				// extras.
				this.parentPage.getLayout().getContext().startActivity(Intent.createChooser(intent, null));
			}
		}
	}

	/**
	 * 式イベント処理を実装
	 */
	@Override
	public void onExpressionEvent(Event e) {
		// Unlike onTriggerEvent, results are merged into the map taken from the event rather than
		// replacing it.
		Map<String, Data> dataList = e.getParams();

		BlockData blockData = (BlockData)this.getBlock(Block.BlockType.DATA);
		if(blockData != null) {
			try {
				Log.i("JointApps", blockData.getClass().getName() + " getData call");
				Map<String, Data> exportData = blockData.getData(this.parentPage.getLayout());
				if(exportData != null) {
					for(String key:exportData.keySet()) {
						// Data block values overwrite event parameters that share the same key.
						dataList.put(key, exportData.get(key));
					}
				}
			} catch(BlockRuntimeException ex) {
				Log.e("JointApps", blockData.getClass().getName() + "でエラーが発生しました", ex);
			}
		}

		BlockAction blockAction = (BlockAction)this.getBlock(Block.BlockType.ACTION);
		if(blockAction != null) {
			try {
				Log.i("JointApps", blockAction.getClass().getName() + " onProcess call");
				// The action output is merged over its input instead of replacing it: input {X:1}
				// with output {Y:2} leaves {X:1, Y:2}.
				Map<String, Data> exportData = blockAction.onProcess(dataList);
				if(exportData != null) {
					for(String key:exportData.keySet()) {
						dataList.put(key, exportData.get(key));
					}

				}
			} catch(Exception ex) {
				Log.e("JointApps", blockAction.getClass().getName() + "でエラーが発生しました", ex);
			}
		}

		BlockExpression blockExpression = (BlockExpression)this.getBlock(Block.BlockType.EXPRESSION);
		if(blockExpression != null) {
			try {
				Log.i("JointApps", blockExpression.getClass().getName() + " setData call");
				blockExpression.setData(dataList);
			} catch(BlockRuntimeException ex) {
				Log.e("JointApps", blockExpression.getClass().getName() + "でエラーが発生しました", ex);
			}
		}

		if(blockData != null) {
			try {
				Log.i("JointApps", blockData.getClass().getName() + " setData call");
				blockData.setData(this.parentPage.getLayout(), dataList);
			} catch(BlockRuntimeException ex) {
				Log.e("JointApps", blockData.getClass().getName() + "でエラーが発生しました", ex);
			}
		}
	}

	/**
	 * Lineを比較するための {@link Comparator} 実装クラス
	 *
	 */
	public static class LineCompare implements Comparator<Line> {
		/**
		 * Line同士を比較する
		 */
		@Override
		public int compare(Line line1, Line line2) {
			// Sorts ascending by order: orders 2 and 5 give -3, so the order-2 line comes first.
			return line1.getOrder() - line2.getOrder();
		}
	};

}
