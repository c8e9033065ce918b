/*
 * Holds a block as read from XML: an id naming the class to load, a type code and the properties.
 * loadedBlockToLine later instantiates that class by reflection, gives it this block's property
 * map and places it on a Line under its type.
 */
package jp.co.ralmerix.jointapps.lib.blocks;

import jp.co.ralmerix.jointapps.lib.app.Line;

/**
 * AppからBlockの情報を読み込んだ時に使用されるクラスです。<br>
 *
 */
public class RawBlock extends Block {

	public String id = null;
	
	public BlockType type = null;
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return this.id;
	}
	
	/**
	 * Codes S, V, O and C map to trigger, action, expression and data. Any other code leaves type
	 * unchanged, and a null code throws NullPointerException.
	 */
	public void setBlockType(String typeCode) {
		if (typeCode.equals("S")) {
			this.type = BlockType.TRIGGER;
		}
		else if (typeCode.equals("V")) {
			this.type = BlockType.ACTION;
		}
		else if (typeCode.equals("O")) {
			this.type = BlockType.EXPRESSION;
		}
		else if (typeCode.equals("C")) {
			this.type = BlockType.DATA;
		}
	}
	
	public BlockType getBlockType() {
		return this.type;
	}
	
	public Block loadedBlockToLine(Line line) {
		Block block = this.loadBlock();
		// When loading fails, the line's slot for this type is cleared instead.
		if (block == null) {
			line.clearBlock(this.type);
		}
		else {
			// The loaded block receives the same HashMap instance, so later setProperty calls on
			// either block are seen by both.
			block.setAllProperties(this.getAllProperties());
			// The cast throws ClassCastException if the class does not extend the base class
			// matching type. With a null type nothing is set on the line, but the block is still
			// returned.
			if (this.type == BlockType.TRIGGER) {
				line.setBlock((BlockTrigger)block);
			}
			else if (this.type == BlockType.ACTION) {
				line.setBlock((BlockAction)block);
			}
			else if (this.type == BlockType.EXPRESSION) {
				line.setBlock((BlockExpression)block);
			}
			else if (this.type == BlockType.DATA) {
				line.setBlock((BlockData)block);
			}
		}
		return block;
	}

	/**
	 * idをクラス名としてBlockのインスタンスを生成します。<br>
	 * Blockを継承していないクラスの場合はnullを返します。
	 */
	private Block loadBlock() {
	    String blockPath = this.id;
	    Class<?> blockClass;
		try {
			blockClass = Class.forName(blockPath, false, RawBlock.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		if (!Block.class.isAssignableFrom(blockClass)) {
			return null;
		}
		Block block = null;
		try {
			// Needs an accessible no-argument constructor; instantiation errors are printed and
			// null is returned.
			block = (Block)blockClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return block;
	}
	
}
