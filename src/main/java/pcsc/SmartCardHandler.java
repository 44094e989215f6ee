/*
 * Wraps the javax.smartcardio API so that a PC/SC card reader can be listed, selected, connected
 * and driven, recording failures through the inherited error state instead of throwing. The
 * expected order is getReaderList, then setSelectedReader with one of the returned names, then
 * connect, and after that sendAPDU or sendEscapeCommand, ending with disconnect. The selected
 * terminal, card, channel, connection flag and active protocol are instance state shared by these
 * calls. A method called out of order, for example sending before connecting, fails inside its own
 * try block and returns null or false.
 */
package pcsc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

import main.Helper;
import main.Settings;

public class SmartCardHandler extends main.Error
{
    /**
     * Each constant carries the protocol string that CardTerminal.connect expects; NA marks a
     * protocol string that is not recognised.
     */
    public enum Protocol
    {
        T0("T=0"), T1("T=1"), DIRECT("direct"), T0ORT1("*"), NA("N/A");

        private final String _protocol;  
        private Protocol(String protocol)
        {
            this._protocol = protocol;
        }

        @Override
        public String toString() 
        {
            return _protocol;
        }
        
        /**
         * Compares case-insensitively against every constant's string. A null or unknown input
         * matches nothing and falls back to NA, so the result is never null; for example "t=1"
         * gives T1.
         */
        public static Protocol fromString(String protocol)
        {
            Protocol retval = null;
            for(Protocol p : Protocol.values())
            {
                if(p._protocol.equalsIgnoreCase(protocol))
                {
                    retval = p;
                }
            }
            if(retval == null)
            {
                retval = Protocol.NA;
            }
            return retval;
        }
    }
    
    private CardTerminal _selectedTerminal = null;
    private Card _card;
    private CardChannel _cardChannel;
    /**
     * Starts from the configured protocol; connect later replaces it with the protocol the card
     * actually negotiated.
     */
    private Protocol _activeProtocol = Settings.getConnectionProtocol();
    /**
     * Read once at construction, so later settings changes do not affect this handler's filtering.
     */
    private boolean _filterReaders = Settings.getFilterReaders();
    private ATR _atr;
    private boolean _cardConnected = false;
    
    /**
     * Holds every terminal from the last listing, even when the returned names are filtered, and
     * is what setSelectedReader searches.
     */
    private List<CardTerminal> _terminalList = List.of();
    
    public SmartCardHandler()
    {
        // Points the smartcardio provider at the system PC/SC framework on macOS; the property has
        // to be set before the provider is first used.
        if(Helper.isMac())
        {
            System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
        }
    }
    
    /**
     * Fills the caller's list with reader names and returns true on success. A CardException from
     * the listing is treated as "no readers", so the result is true with an empty list. When
     * filtering is on, only names starting with the fixed prefix are added, but _terminalList
     * still keeps all terminals. Both lists are emptied first, so a failure never leaves stale
     * entries.
     */
    public boolean getReaderList(List<String> readerList)
    {
        boolean result = false;
        //read global for filter
        boolean listABCReadersOnly = this._filterReaders;

        clearLastError();

        _terminalList = List.of();
        readerList.clear();

        try
        {
            if(Helper.isWindows())
            {
                // On Windows the PC/SC context is refreshed before listing.
                reEstablishContext();
            }
            TerminalFactory factory = TerminalFactory.getDefault();
            _terminalList = factory.terminals().list();
            //add all readers to array
            for(CardTerminal cardTerminal : _terminalList)
            {
                String terminalName = cardTerminal.getName();
                if(listABCReadersOnly)
                {
                    if(terminalName.startsWith("Circle CIR"))
                    {
                        readerList.add(cardTerminal.getName());
                    }
                }
                else
                {
                    readerList.add(cardTerminal.getName());
                }
            }
            result = true;
        }
        // No readers found
        catch (CardException cardex)
        {
            result = true;
        }
        // Indicate when any other exceptions happen
        catch (Exception ex)
        {
            setLastExceptionError(ex);   
        }
        return result;
    }
    
    /**
     * Matches the name exactly against the terminals from the last getReaderList call. Any
     * previous selection is cleared first, so a miss leaves no reader selected and sets
     * SMARTCARD_READER_NOT_FOUND.
     */
    public boolean setSelectedReader(String readerName)
    {
        boolean result = false;
        clearLastError();
        _selectedTerminal = null;
        for(CardTerminal terminal : _terminalList)
        {
            if(terminal.getName().equals(readerName))
            {
                result = true;
                _selectedTerminal = terminal;
                break;
            }
        }
        if(result == false)
        {
            setLastError(main.Error.ERRORCODE.SMARTCARD_READER_NOT_FOUND);
        }
        return result;
    }
    
    public String getSelectedReader()
    {
        String selectedReader = "";
        if(_selectedTerminal != null)
        {
            selectedReader = _selectedTerminal.getName();
        }
        return selectedReader;
    }
    
    public boolean noReaderSelected()
    {
        return (_selectedTerminal == null); 
    }
    
    /**
     * Any exception yields false with the error recorded, including the one raised when no reader
     * is selected.
     */
    public boolean isCardPresent()
    {
        boolean result;
        try
        {
            result = _selectedTerminal.isCardPresent();
        }
        catch(Exception e)
        {
            result = false;
            setLastExceptionError(e, false);
        }
        return result;
    }
    
    public void setActiveProtocol(Protocol activeProtocol)
    {
        _activeProtocol = activeProtocol;
    }
    
    public Protocol getActiveProtocol()
    {
        return _activeProtocol;
    }
    
    public byte[] getCardATR()
    {
        byte[] atrBytes = null;
        if(_atr != null)
        {
            atrBytes = _atr.getBytes();
        }
        return atrBytes;
    }
    
    /**
     * A negative timeout is rejected as INVALID_PARAMETER before the terminal is touched. A plain
     * timeout returns false with SMARTCARD_TIMEOUT_OCCURRED.
     */
    public boolean waitForCardPresent(long timeoutInMilliseconds)
    {
        boolean result = false;
        clearLastError();
        if(timeoutInMilliseconds < 0)
        {
            setLastError(main.Error.ERRORCODE.INVALID_PARAMETER);
        }
        else
        if(noReaderSelected())
        {
            setLastError(main.Error.ERRORCODE.SMARTCARD_NO_READER_SELECTED);
        }
        else
        {
            try
            {
                result = _selectedTerminal.waitForCardPresent(timeoutInMilliseconds);
                if(!result)
                {
                    setLastError(main.Error.ERRORCODE.SMARTCARD_TIMEOUT_OCCURRED, false);
                }
            }
            catch(Exception e)
            {
                setLastExceptionError(e, false);
            }
        }
        return result;
    }
    
    public boolean reconnect()
    {
        return reconnect(_activeProtocol);
    }
    
    /**
     * Stores the requested protocol first, so the following connect uses it. The disconnect resets
     * the card, and connect runs only if that disconnect succeeded.
     */
    public boolean reconnect(Protocol protocol)
    {
        boolean result = true;
        _activeProtocol = protocol;
        if(!disconnect(true))
        {
            result = false;
        }
        else
        {
            if(!connect())
            {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Returns true immediately when already connected, so a different protocol takes effect only
     * through reconnect. After connecting, _activeProtocol becomes the card's negotiated protocol.
     * A request for "*" therefore ends as T0 or T1, and an unrecognised string ends as NA. _atr is
     * cleared beforehand so a failed connect leaves no old ATR behind.
     */
    public boolean connect()
    {
        boolean result = false;
        clearLastError();
        if(_selectedTerminal != null)
        {
            if(!_cardConnected)
            {
                    try
                    {
                        _atr = null;
                        _card = _selectedTerminal.connect(_activeProtocol.toString());
                        _cardChannel = _card.getBasicChannel();
                        _activeProtocol = Protocol.fromString(_card.getProtocol());
                        _atr = _card.getATR();
                        result = true;
                    }
                    catch(Exception ex)
                    {
                        setLastExceptionError(ex, false);
                    }
                    // The connection flag follows this attempt's outcome, so a failure leaves the
                    // handler disconnected.
                    _cardConnected = result;
                }
                else
                {
                    //already connected
                    result = true;
                }
        }
        else
        {
            _cardConnected = false;
            setLastError(main.Error.ERRORCODE.SMARTCARD_NO_READER_SELECTED, false);
        }
        return result;
    }
    
    public boolean disconnect()
    {
        return disconnect(false);
    }
    
    /**
     * When the underlying disconnect throws, the flag stays true, and a later connect then returns
     * true without reconnecting. The reset argument is passed straight to Card.disconnect.
     */
    public boolean disconnect(boolean reset)
    {
        boolean result = false;
        clearLastError();
        if(_cardConnected)
        {
            try
            {

                if(_card != null)
                {
                    _card.disconnect(reset);
                }
                result = true;
            }
            catch(Exception ex)
            {
                setLastExceptionError(ex, false);
            }
            _cardConnected = !(result);
        }
        else
        {
            //already disconnected
            result = true;
        }
        return result;
    }
    
    /**
     * The bytes returned are the complete response APDU, data plus the two status bytes. Before
     * any connect the channel is unset, so the call fails and returns null.
     */
    public byte[] sendAPDU(byte[] apdu)
    {
        byte[] response = null;
        clearLastError();
        try
        {
            CommandAPDU commandApdu = new CommandAPDU(apdu);
            response = _cardChannel.transmit(commandApdu).getBytes();
        }
        catch(Exception ex)
        {
            setLastExceptionError(ex, false);
        }
        return response;
    }
    
    public byte[] sendEscapeCommand(int controlCode, byte[] command)
    {
        byte[] response = null;
        clearLastError();
        try
        {
            // Escape commands go to the card connection itself rather than to the channel, using
            // the platform-specific control code.
            response = _card.transmitControlCommand(SCARD_IO_CTL(controlCode), command);
        }
        catch(Exception ex)
        {
            setLastExceptionError(ex, false);
        }
        return response;
    }

    // Converts an escape code to the proper control code
    private int SCARD_IO_CTL(int controlCode)
    {
        int finalCode;
        if(Helper.isWindows())
        {
            // Windows: 0x00310000 + (code << 2)
            finalCode = 0x00310000 + (controlCode << 2);
        }
        else
        {
            // SCARD_CTL_CODE(code) (0x42000000 + (code))
            finalCode = 0x42000000 + controlCode;
        }
        return finalCode;
    }
        
    /**
     * Uses reflection on the provider's internal classes to replace the cached PC/SC context id
     * with a freshly established user-scope context. It acts only when an id already exists. Every
     * exception is caught inside, so listing continues with whatever context is present.
     */
    private void reEstablishContext() throws NoSuchMethodException
    {
        try
        {
            // get sun.security.smartcardio.PCSCTerminals
            Class pcscterminal = Class.forName
                     ("sun.security.smartcardio.PCSCTerminals");
            // get private field contextId
            Field contextId = pcscterminal.getDeclaredField("contextId");
            // set accessible
            contextId.setAccessible(true);
            // check if it has been initialized.
            if(contextId.getLong(pcscterminal) != 0)
            {
                // get sun.security.smartcardio.PCSC
                Class pcscClass = Class.forName
                         ("sun.security.smartcardio.PCSC");
                // get private method SCardEstablishContext
                Method SCardEstablishContext = pcscClass.getDeclaredMethod
                             ("SCardEstablishContext", Integer.TYPE);        
                // set accessible
                SCardEstablishContext.setAccessible(true);
                // get private field SCARD_SCOPE_USER
                Field SCARD_SCOPE_USER = pcscClass.getDeclaredField
                                  ("SCARD_SCOPE_USER");
                // set accessible
                SCARD_SCOPE_USER.setAccessible(true);
                // get the id
                long newId = (Long) SCardEstablishContext.invoke
                (pcscClass, SCARD_SCOPE_USER.getInt(pcscClass));
                // set the id
                contextId.setLong(pcscterminal, newId);
            }
            //catch any thrown exception 
        }
        catch(Exception e){}
    }
}
