package com.raltafen.clm.stubs.pcsc;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* Stand-in for a contactless card on a PC/SC reader (a device): one application (its AID) holding one transparent
 * file (its content, or none). It answers as ISO 7816-4 says, CLA 00 only:
 * - SELECT by DF name (P1 04): selects the application whose AID is the data field, else 6A82;
 * - SELECT EF under the current DF (P1 02): the application's file; the project names it by no identifier (its
 *   0xEF goes in Le), so the file is selected when the data field is empty; 6A82 when no application is selected,
 *   the application has no file or an identifier is given;
 *   SELECT answers an FCI (P2 00), FCP (04) or FMD (08) template when Le asks for it, nothing for P2 0C;
 * - READ BINARY (P1 bit 8 at 0: 15-bit offset P1-P2) of the selected file: Le bytes, 6C xx (xx: the bytes there
 *   are) when Le asks for more or is absent, 6B00 past the end, 6986 without a selected file, 6A82 for a short EF
 *   identifier; other instructions 6D00, other classes 6E00. */
final class StubCard extends Card {

	private static final Logger LOGGER = LogManager.getLogger(StubCard.class);

	// ATR d'une carte sans contact vue par PC/SC (ISO 14443-4, sans octets historiques)
	private static final byte[] ATR_BYTES = { 0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01 };

	private final StubTerminal terminal;
	private final byte[] aid;
	private final byte[] file;
	private final CardChannel basicChannel = new BasicChannel();

	private boolean applicationSelected;
	private boolean fileSelected;
	private boolean connected = true;
	private Thread owner;

	StubCard(StubTerminal terminal, byte[] aid, byte[] file) {
		this.terminal = terminal;
		this.aid = aid;
		this.file = file;
	}

	@Override
	public ATR getATR() {
		return new ATR(ATR_BYTES);
	}

	@Override
	public String getProtocol() {
		return "T=1";
	}

	@Override
	public CardChannel getBasicChannel() {
		checkConnected();
		return basicChannel;
	}

	@Override
	public CardChannel openLogicalChannel() throws CardException {
		checkConnected();
		throw new CardException("logical channels not supported");
	}

	@Override
	public void beginExclusive() throws CardException {
		checkConnected();
		synchronized (terminal) {
			if (terminal.exclusive != null) {
				throw new CardException("exclusive access already set");
			}
			terminal.exclusive = this;
			owner = Thread.currentThread();
		}
	}

	@Override
	public void endExclusive() throws CardException {
		checkConnected();
		synchronized (terminal) {
			if (terminal.exclusive != this || owner != Thread.currentThread()) {
				throw new IllegalStateException("no exclusive access to this card");
			}
			terminal.exclusive = null;
		}
	}

	@Override
	public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
		checkConnected();
		throw new CardException("control commands not supported");
	}

	@Override
	public void disconnect(boolean reset) throws CardException {
		synchronized (terminal) {
			if (terminal.exclusive == this) {
				terminal.exclusive = null;
			}
		}
		connected = false;
	}

	private void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("card disconnected");
		}
	}

	private synchronized ResponseAPDU process(CommandAPDU command) throws CardException {
		checkConnected();
		synchronized (terminal) {
			if (terminal.exclusive != null && (terminal.exclusive != this || owner != Thread.currentThread())) {
				throw new CardException("exclusive access held by another");
			}
		}
		if (command.getINS() == 0x70) {
			throw new IllegalArgumentException("MANAGE CHANNEL not allowed");
		}
		ResponseAPDU response;
		if (command.getCLA() != 0x00) {
			response = status(0x6E00);
		} else if (command.getINS() == 0xA4) {
			response = select(command);
		} else if (command.getINS() == 0xB0) {
			response = readBinary(command);
		} else {
			response = status(0x6D00);
		}
		LOGGER.debug("{} : {} -> {}", terminal.getName(), HexFormat.of().formatHex(command.getBytes()),
				HexFormat.of().formatHex(response.getBytes()));
		return response;
	}

	private ResponseAPDU select(CommandAPDU command) {
		int p2 = command.getP2();
		if ((p2 & 0xF3) != 0) {
			return status(0x6A86);
		}
		byte[] data = command.getData();
		byte[] content;
		if (command.getP1() == 0x04) {
			if (!Arrays.equals(data, aid)) {
				return status(0x6A82);
			}
			applicationSelected = true;
			fileSelected = false;
			content = concat(new byte[] { (byte) 0x84, (byte) aid.length }, aid);
		} else if (command.getP1() == 0x02) {
			if (!applicationSelected || file == null || data.length != 0) {
				return status(0x6A82);
			}
			fileSelected = true;
			content = new byte[] { (byte) 0x80, 0x02, (byte) (file.length >> 8), (byte) file.length };
		} else {
			return status(0x6A86);
		}
		if (p2 == 0x0C || command.getNe() == 0) {
			return status(0x9000);
		}
		byte[] template = concat(new byte[] { (byte) new int[] { 0x6F, 0x62, 0x64 }[p2 >> 2], (byte) content.length }, content);
		return template.length > command.getNe() ? status(0x6C00 | template.length) : answer(template);
	}

	private ResponseAPDU readBinary(CommandAPDU command) {
		if ((command.getP1() & 0x80) != 0) {
			return status(0x6A82);
		}
		if (!fileSelected) {
			return status(0x6986);
		}
		int offset = command.getP1() << 8 | command.getP2();
		if (offset >= file.length) {
			return status(0x6B00);
		}
		int left = file.length - offset;
		int ne = command.getNe();
		if (ne == 0 || ne > left) {
			return status(0x6C00 | Math.min(left, 256) & 0xFF);
		}
		return answer(Arrays.copyOfRange(file, offset, offset + ne));
	}

	private static ResponseAPDU status(int sw) {
		return new ResponseAPDU(new byte[] { (byte) (sw >> 8), (byte) sw });
	}

	private static ResponseAPDU answer(byte[] data) {
		return new ResponseAPDU(concat(data, new byte[] { (byte) 0x90, 0x00 }));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	private final class BasicChannel extends CardChannel {

		@Override
		public Card getCard() {
			return StubCard.this;
		}

		@Override
		public int getChannelNumber() {
			checkConnected();
			return 0;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU command) throws CardException {
			// A 6C xx answer reaches the caller as is, whereas the JDK's PC/SC channel re-sends
			// the command itself with SW2 as Le.
			return process(command);
		}

		@Override
		public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
			byte[] bytes = new byte[command.remaining()];
			command.get(bytes);
			byte[] answer = process(new CommandAPDU(bytes)).getBytes();
			if (response.remaining() < answer.length) {
				throw new IllegalArgumentException("response buffer too small");
			}
			response.put(answer);
			return answer.length;
		}

		@Override
		public void close() throws CardException {
			throw new IllegalStateException("the basic channel cannot be closed");
		}
	}
}
