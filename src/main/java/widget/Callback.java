package widget;

/* Callback interface for UI event notifications. */
public interface Callback{
	/**
	 * Implemented by listeners passed to WidgetPanel.setListener.
	 */
	void onEvent(int event, int id, int value);
}
