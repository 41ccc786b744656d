/*
 * Callback interface through which an event's code, key, coordinates, message and object reach a
 * handler.
 */
package RenroNex;

public interface EventHandler {

   /**
    * 事件处理方法。<br>
    * 当某事件发生时会传递相应的数据并调用此函数。
    */
   public void onEvent(int code, int evtKey, int evtX, int evtY, String message, Object obj);

}
