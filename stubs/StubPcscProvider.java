/*
 * STAND-IN for a PC/SC reader and smart card, for machines without either.
 * Not part of the program: a javax.smartcardio provider of TerminalFactory type "StubPCSC",
 * chosen with -Djava.security.properties=stubs/pcsc-stub.security
 * and -Djavax.smartcardio.TerminalFactory.DefaultType=StubPCSC (see README).
 *
 * Two readers: one holding a card, one empty. The card answers GET CHALLENGE (INS 84) with
 * Le random bytes and 90 00, any other instruction with 6D 00. Control code 3500 (as the
 * program sends it on this OS) answers FF 00 01 00 00 with a 13-byte firmware version and 90 00.
 */

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class StubPcscProvider extends Provider {

    private static final byte[] CARD_ATR = { 0x3B, (byte)0x8A, (byte)0x80, 0x01, 0x53, 0x54, 0x55, 0x42, 0x43, 0x41, 0x52, 0x44, 0x30, 0x31, 0x25 };
    private static final byte[] FIRMWARE_VERSION = "Stub PCSC 1.0".getBytes();
    private static final int ESCAPE_CODE = 3500;

    public StubPcscProvider() {
        super("StubPCSC", "1.0", "Stand-in PC/SC reader and card");
        put("TerminalFactory.StubPCSC", Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {

        private final CardTerminals _terminals = new Terminals();

        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return _terminals;
        }
    }

    static class Terminals extends CardTerminals {

        private final List<CardTerminal> _readers = List.of(new Reader("Stub Reader with Card 0", true), new Reader("Stub Reader Empty 1", false));

        /**
         * The state argument is ignored and both readers are always returned. In
         * javax.smartcardio, list(State) returns only the terminals in that state, so CARD_PRESENT
         * would leave out the empty reader.
         */
        @Override
        public List<CardTerminal> list(State state) {
            return _readers;
        }

        @Override
        public boolean waitForChange(long timeout) {
            // In javax.smartcardio this method blocks until a reader changes state or the timeout
            // ends; here it always throws.
            throw new UnsupportedOperationException();
        }
    }

    static class Reader extends CardTerminal {

        private final String _name;
        private final boolean _cardPresent;

        Reader(String name, boolean cardPresent) {
            _name = name;
            _cardPresent = cardPresent;
        }

        @Override
        public String getName() {
            return _name;
        }

        @Override
        public boolean isCardPresent() {
            return _cardPresent;
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            // With timeout 0, Thread.sleep returns at once and the empty reader gives false. In
            // javax.smartcardio, 0 means wait with no time limit.
            if (!_cardPresent) {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return _cardPresent;
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Card connect(String protocol) throws CardException {
            switch (protocol) {
                case "direct":
                    return new StubCard(this, "DIRECT");
                // "*" always gets T=1 here. In javax.smartcardio, "*" takes whichever protocol the
                // card supports.
                case "*":
                    protocol = "T=1";
                    // falls through
                case "T=0":
                case "T=1":
                    if (!_cardPresent) {
                        throw new CardException("No card present in " + _name);
                    }
                    return new StubCard(this, protocol);
                default:
                    throw new IllegalArgumentException("Unsupported protocol " + protocol);
            }
        }
    }

    static class StubCard extends Card {

        private final Reader _reader;
        private final String _protocol;
        private final CardChannel _channel = new Channel();
        private final SecureRandom _random = new SecureRandom();
        private boolean _connected = true;

        StubCard(Reader reader, String protocol) {
            _reader = reader;
            _protocol = protocol;
        }

        @Override
        public ATR getATR() {
            return new ATR(_reader.isCardPresent() ? CARD_ATR : new byte[0]);
        }

        @Override
        public String getProtocol() {
            return _protocol;
        }

        @Override
        public CardChannel getBasicChannel() {
            return _channel;
        }

        /**
         * The reset flag is ignored; only the connected state changes.
         */
        @Override
        public void disconnect(boolean reset) {
            _connected = false;
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            checkConnected();
            // The control code that the program makes of the escape code on this OS
            boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
            if (controlCode != (windows ? 0x00310000 + (ESCAPE_CODE << 2) : 0x42000000 + ESCAPE_CODE)) {
                throw new CardException("Unsupported control code " + controlCode);
            }
            if (Arrays.equals(command, new byte[] { (byte)0xFF, 0x00, 0x01, 0x00, 0x00 })) {
                byte[] response = Arrays.copyOf(FIRMWARE_VERSION, FIRMWARE_VERSION.length + 2);
                response[FIRMWARE_VERSION.length] = (byte)0x90;
                return response;
            }
            return new byte[] { 0x6A, (byte)0x81 };
        }

        private void checkConnected() {
            if (!_connected) {
                throw new IllegalStateException("Card has been disconnected");
            }
        }

        @Override
        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void beginExclusive() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void endExclusive() {
            throw new UnsupportedOperationException();
        }

        class Channel extends CardChannel {

            @Override
            public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                checkConnected();
                if (!_reader.isCardPresent()) {
                    throw new CardException("No card present in " + _reader.getName());
                }
                if (command.getINS() != 0x84) {
                    return new ResponseAPDU(new byte[] { 0x6D, 0x00 });
                }
                byte[] response = new byte[command.getNe() + 2];
                _random.nextBytes(response);
                response[response.length - 2] = (byte)0x90;
                response[response.length - 1] = 0x00;
                return new ResponseAPDU(response);
            }

            @Override
            public Card getCard() {
                // In javax.smartcardio this returns the card the channel belongs to; here it
                // throws.
                throw new UnsupportedOperationException();
            }

            @Override
            public int getChannelNumber() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void close() {
                throw new UnsupportedOperationException();
            }
        }
    }
}
