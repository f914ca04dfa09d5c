/**
 * Decides whether a typed name may be kept.
 */
final class NameChecker {
    /**
     * A name is accepted when every one of its characters is in allowed.
     */
    boolean check(String name, String allowed) {
        for(int idx = 0; idx < name.length(); ++idx) {
            if(allowed.indexOf(name.charAt(idx)) == -1) {
                return false;
            }
        }

        return true;
    }
}
