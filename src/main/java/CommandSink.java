/**
 * Takes the game's sound commands: the id names the clip /<id>.wav.
 */
interface CommandSink {
    void send(int id);

    void send(int id, boolean loop);
}
