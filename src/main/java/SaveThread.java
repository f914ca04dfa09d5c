/**
 * Saves the typed name as record 9 away from the key thread, then tells the waiting menu.
 */
final class SaveThread extends Thread {
    private OptionMenu menu;

    SaveThread(OptionMenu menu) {
        this.menu = menu;
    }

    public void run() {
        try {
            GameContext.saveSettings(this.menu.game.inputText.toString().getBytes("UTF-8"), 9);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.menu.game.threadDone = true;
    }
}
