package quasalor.upbsw.GUI.wizard.table;

/**
 * An interface to send actions from the URL cell renderer/editor.
 *
 */
public interface UrlTableActionHandler {
    /**
     * View the given URL.
     *
     * @param url    The URL element.
     * @param rowNumber The row containing the element.
     */
    public void view(String url, int rowNumber);
}
