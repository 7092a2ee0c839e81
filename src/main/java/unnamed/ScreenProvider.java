package unnamed;

public interface ScreenProvider {
	public Object getMedia();
        public Bounds getBounds();
	public ViewHost getArea();
     public ExpressionElement getFrameSource();
}
