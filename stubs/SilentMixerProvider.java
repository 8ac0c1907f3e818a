// Stand-in for the sound card that this machine lacks. Java Sound offers no
// output line here, so Java's synthesizer, and with it MicroEmulator's MIDI
// player, cannot open. This provider offers one mixer whose source data lines
// take the bytes they are given and drop them at the pace of their audio
// format, so that music plays, silently, in real time. It is on the class path
// of the tests and of the start command only, never in the MIDlet suite.

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {

    private static final Mixer.Info INFO =
            new Mixer.Info("Silent output", "Eggs and Soldier", "Drops what it is given at its pace", "1") { };
    private static final Line.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, null);
    private static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException(String.valueOf(info));
        }
        return MIXER;
    }

    private abstract static class SilentLine implements Line {

        private boolean open;

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException(String.valueOf(control));
        }

        /**
         * Listeners are ignored here, so no OPEN, START or STOP events are delivered, unlike the
         * lines of the Java Sound implementation.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    private static final class SilentMixer extends SilentLine implements Mixer {

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE_INFO};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException(String.valueOf(info));
            }
            return new SilentDataLine();
        }

        public int getMaxLines(Line.Info info) {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    private static final class SilentDataLine extends SilentLine implements SourceDataLine {

        private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        private int bufferSize;
        private boolean running;
        private long frames;
        private long startNanos;
        private long startFrame;

        public Line.Info getLineInfo() {
            return LINE_INFO;
        }

        public void open(AudioFormat format) {
            open(format, (int) format.getFrameRate() * format.getFrameSize() / 2);
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize;
            open();
        }

        // takes the bytes, then waits until a sound card would have played them
        public int write(byte[] bytes, int offset, int length) {
            frames += length / format.getFrameSize();
            if (running) {
                long due = startNanos + (long) ((frames - startFrame) * 1e9 / format.getFrameRate());
                long wait = (due - System.nanoTime()) / 1000000;
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            return length;
        }

        public void start() {
            running = true;
            startNanos = System.nanoTime();
            startFrame = frames;
        }

        public void stop() {
            running = false;
        }

        /**
         * Returns at once, whereas a SourceDataLine's drain blocks until the queued data has
         * played. Here write has already waited for that.
         */
        public void drain() {
        }

        public void flush() {
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        /**
         * Always reports the whole buffer as free, unlike a real line, whose available count
         * shrinks as data queues.
         */
        public int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return (long) (frames * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
