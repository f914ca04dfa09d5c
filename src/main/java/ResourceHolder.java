/**
 * A screen that holds images it can drop when ScreenManager leaves it.
 */
interface ResourceHolder {
    void releaseArrows();

    void releaseDialogResources();
}
