package widget;

/* Callback interface for UI event notifications. */
public interface Callback{
	/**
	 * Implemented by listeners passed to WidgetPanel.setListener.
	 */
	void onEvent(int t, int c, int m);
}
