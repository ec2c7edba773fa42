public final class AutoScrollView extends Component {

	private int mode = 0;

	private int scale = 65536;

	private int limit;

	public int timer = 0;

	public Scroller camera;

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
		this.camera = new Scroller(this.layer).setAxisLocked(1, true);

		// 重置 Scroller，并计算其包围框
		this.camera.setInstantEasing();
		this.camera.pack();

		// 将 Scroller 的缩放设为 0x4000，并添加到当前容器
		this.camera.setSpeed(0x4000);
		super.addChild(this.camera);

		// 设置映射参数
		this.scale = 0x4000;
		this.mode = 1;
		this.limit = 2000;
		this.timer = 0;

	}

	public final void addChild(Component child) {
	}

	public final void setSize(int width, int height) {
		this.camera.setSize(width, height);
		for (int k = 2; k < 4; k++) {
			// Indices 2 and 3 of bounds are width and height; they are copied from the camera so
			// this view reports the scroller's clamped size.
			super.bounds[k] = ((Component) this.camera).bounds[k];
		}
	}

	public final void pack() {
		this.camera.pack();
		for (int k = 2; k < 4; k++) {
			super.bounds[k] = ((Component) this.camera).bounds[k];
		}
	}

	public final void tick() {
		camera.tick();
		// After the idle timer passes limit (2000 at 20 per tick, about 100 ticks), the camera
		// scrolls to mode and scale on every tick.
		if (timer > limit) {
			camera.scrollBy(mode, scale);
		} else {
			timer += 20;
		}

	}

	public final int measure(int width, int height, int axis) {
		// A measure call resets the idle timer, which delays the automatic scroll.
		this.timer = 0;
		return this.camera.measure(width, height, axis);
	}

}
