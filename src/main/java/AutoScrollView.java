public final class AutoScrollView extends Component {

	private int scrollAxis = 0;

	private int scrollStep = 65536;

	private int idleLimit;

	public int idleTime = 0;

	public Scroller scroller;

	private SpriteGroup layer;

	public AutoScrollView(Component content) {
		this.layer = new SpriteGroup();

		// 初始化：将 content 附加到 layer 的 (0,0)
		this.layer.attachAt(content, 0, 0);

		// 计算 layer 的包围框
		content.pack();
		this.layer.pack();

		// 更新 layer 的尺寸，高度增加 50
		this.layer.setSize(content.bounds[2], content.bounds[3] + 50);

		// 创建 Scroller，内容是 layer，并锁定 Y 轴（索引为1）
		this.scroller = new Scroller(this.layer).setAxisLocked(1, true);

		// 重置 Scroller，并计算其包围框
		this.scroller.setInstantEasing();
		this.scroller.pack();

		// 将 Scroller 的速度设为 0x4000，并添加到当前容器
		this.scroller.setSpeed(0x4000);
		super.addChild(this.scroller);

		// 设置映射参数
		this.scrollStep = 0x4000;
		this.scrollAxis = 1;
		this.idleLimit = 2000;
		this.idleTime = 0;

	}

	/**
	 * Ignores the child, so the view only shows the content given to the constructor.
	 */
	public final void addChild(Component child) {
	}

	public final void setSize(int width, int height) {
		this.scroller.setSize(width, height);
		for (int k = 2; k < 4; k++) {
			// Indices 2 and 3 of bounds are width and height; they are copied from the scroller so
			// this view reports the scroller's clamped size.
			super.bounds[k] = this.scroller.bounds[k];
		}
	}

	/**
	 * Mirrors the scroller's width and height, as setSize does.
	 */
	public final void pack() {
		this.scroller.pack();
		for (int k = 2; k < 4; k++) {
			super.bounds[k] = this.scroller.bounds[k];
		}
	}

	public final void tick() {
		scroller.tick();
		// After idleTime passes idleLimit (2000 at 20 per tick, about 100 ticks), the scroller
		// scrolls by scrollStep along scrollAxis on every tick.
		if (idleTime > idleLimit) {
			scroller.scrollBy(scrollAxis, scrollStep);
		} else {
			idleTime += 20;
		}

	}

	public final int handlePointer(int width, int height, int axis) {
		// A handlePointer call resets idleTime, which delays the automatic scroll.
		this.idleTime = 0;
		return this.scroller.handlePointer(width, height, axis);
	}

}
