/*
 * Turns bus commands into fixed-length radio frames and writes them to the Bluetooth socket's
 * buffered output stream. sendMessage and sendPaddingMessage each lock the stream, build a frame
 * with getRadioMessage, then write and flush it. getRadioMessage picks a format from
 * App.isUsingShortMessageFormat(): a fresh 21-byte frame of ASCII hex digits, or a 31-byte frame
 * of raw nibble values written into the shared radioMessage buffer. Both formats sum their field
 * nibbles into mChecksum, which is reset at the start of each frame. sendMessage counts
 * consecutive write failures, and at twenty it reports the connection as lost.
 */
package com.galsator.library.wybus.bluetooth;

import android.annotation.SuppressLint;
import android.util.Log;

import com.galsator.application.bluemeter.App;
import com.galsator.library.wybus.ConnectionMessage;
import com.galsator.library.wybus.OpCode;
import com.galsator.library.wybus.SubOpCode;
import com.galsator.library.wybus.devices.WyBusDevice;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class BluetoothTxThread {

	/**
	 * Number of consecutive failed writes in sendMessage after which the connection is reported
	 * lost and later messages are dropped.
	 */
	private static final int MAX_IO_EXCEPTIONS_TO_ABORT = 20;

	private final BluetoothConnection	mBluetoothConnection;
	private final BufferedOutputStream	mOutStream;

	/**
	 * Reused buffer for the long format: 6 tildes, 22 nibble bytes (number 2, source 2, time 4,
	 * info 2, address 2, sub-address 1, opcode 1, data 8), 2 checksum nibbles and an end marker,
	 * 31 in all.
	 */
	private byte[]	radioMessage	= new byte[31];

	/**
	 * Running sum of the nibbles in the frame being built; only its low 8 bits are sent.
	 */
	private int		mChecksum;

	/**
	 * Reset to zero by every successful sendMessage write, so it counts only failures in a row.
	 */
	private int	mIoExceptionsCount	= 0;

	public BluetoothTxThread( BluetoothConnection connection ) throws IOException {

		mOutStream = new BufferedOutputStream( connection.getBluetoothSocket().getOutputStream() );
		mBluetoothConnection = connection;
	}

	@SuppressLint( "NewApi" )
	public void sendMessage( ConnectionMessage message ) {
		// Only a successful write in sendMessage resets the count, so once it reaches the limit
		// every later call returns here without writing.
		if ( mIoExceptionsCount >= MAX_IO_EXCEPTIONS_TO_ABORT ) {
			e( "Discarding message ( connection lost )" );
			return;
		}

		// The lock also covers the frame build, because getRadioMessage shares mChecksum and the
		// radioMessage buffer between calls.
		synchronized ( mOutStream ) {
			try {
				// Source, time and info are sent as zero; the data field is the outgoing data
				// combined with its sub-opcode.
				byte[] buffer =
						getRadioMessage(message.messageNumber,
										0,
										0,
										0,
										message.transferMessage.getAddress(),
										message.transferMessage.getSubAddress(),
										message.transferMessage.getOpCode().getIntegerValue(),
										message.transferMessage.getOutgoingDataWithSubOpcode());

				mOutStream.write( buffer );
				v( "send message -> " + message.transferMessage.getAddress() + " : " + message.transferMessage.getSubAddress() );
				mOutStream.flush();
				mIoExceptionsCount = 0;
			} catch ( IOException e ) {
				w( "sendMessage: " + e.getMessage() );
				mIoExceptionsCount++;

				// Fires on the failure that brings the count to the limit; after that the guard at
				// the top stops further writes.
				if ( mIoExceptionsCount >= MAX_IO_EXCEPTIONS_TO_ABORT ) {
					e( "Connection lost, sending connection lost event." );
					mBluetoothConnection.connectionLost();
				}
			}
		}
	}

	/**
	 * Sends a frame to the device's address with sub-address 1, the ReadID opcode and the padding
	 * sub-opcode as data. Write failures are logged only and leave the failure count unchanged.
	 */
	public void sendPaddingMessage( WyBusDevice device ) {
		synchronized ( mOutStream ) {
			try {
				// @formatter:off
				int messageNumber			= 0;
				int messageSource			= 0;
				int messageTime				= 0;
				int messageInfo				= 0;

				int address					= device.getAddress();
				int subaddress				= 1;
				int opCode					= OpCode.ReadID.getIntegerValue();
				int subOpCode				= SubOpCode.Padding.getIntegerValue();
				// @formatter:on

				byte[] buffer =
						getRadioMessage(messageNumber, messageSource, messageTime, messageInfo, address, subaddress, opCode, subOpCode);

				mOutStream.write( buffer );
				mOutStream.flush();
			} catch ( IOException e ) {
				w( "sendPaddingMessage: " + e.getMessage() );
			}
		}
	}

	private void resetChecksum() {
		mChecksum = 0;
	}

	/**
	 * Adds the low 8 bits of value to the sum and returns value cut to a byte. Callers pass
	 * nibbles 0..15, so address 0x3A adds 3 and then 10.
	 */
	private byte addChecksum( int value ) {
		mChecksum += value & 255;
		return (byte) value;
	}

	/**
	 * Maps 0..9 to '0'..'9' and 10..15 to 'A'..'F', so 10 gives 'A'. Anything above 15 becomes
	 * '~'.
	 */
	private byte hexToAscii( byte nibble ) {
		if ( nibble <= 9 ) {
			return (byte) ( (byte) '0' + nibble );
		} else if ( nibble <= 15 ) {
			return (byte) ( (byte) 'A' + nibble - 10 );
		} else {
			return (byte) '~';
		}
	}

	/**
	 * Low byte of the sum. Callers split it into two nibbles: a sum of 0x13C gives 0x3C, sent as 3
	 * then 0xC.
	 */
	private byte getChecksum() {
		return (byte) ( mChecksum );
	}

	/**
	 * Builds one frame from the given fields. Every field is split into 4-bit nibbles, most
	 * significant first, and each nibble is added to the checksum. Returns either a new array or
	 * the shared radioMessage buffer.
	 */
	private byte[] getRadioMessage( int msgNr,
									int msgSrc,
									int msgTime,
									int msgInfo,
									int address,
									int subAddress,
									int opCode,
									int data )
	{
		// Must come first so the checksum covers only this frame's fields. The leading tildes are
		// never summed.
		resetChecksum();
		byte[] radioBytes = null;
		// The short format ignores msgNr, msgSrc, msgTime and msgInfo. It sends each nibble as an
		// ASCII hex character.
		if ( App.isUsingShortMessageFormat() ) {
			// @formatter:off
			int index = 0;
			radioBytes = new byte[21];
			radioBytes[index++]		= '~';
			radioBytes[index++]		= '~';
			radioBytes[index++]		= '~';
			radioBytes[index++]		= '~';
			radioBytes[index++]		= '~';
			radioBytes[index++]		= '~';
			// Only the low byte of address and the low nibble of subAddress and opCode are sent.
			radioBytes[index++]		= hexToAscii( addChecksum( ( address 	>> 4 ) 		& 0x0F ) );
			radioBytes[index++]		= hexToAscii( addChecksum( ( address 				& 0x0F ) ) );
			radioBytes[index++]		= hexToAscii( addChecksum( ( subAddress 			& 0x0F ) ) );
			radioBytes[index++]		= hexToAscii( addChecksum( ( opCode 				& 0x0F ) ) );
			// All 32 bits of data go out as 8 hex characters. For example, data 0x1234 becomes
			// "00001234".
			radioBytes[index++]		= hexToAscii( addChecksum( ( data 		>> 28 ) 	& 0x0F ) );	
			radioBytes[index++]		= hexToAscii( addChecksum( ( data 		>> 24 ) 	& 0x0F ) );	
			radioBytes[index++]		= hexToAscii( addChecksum( ( data 		>> 20 ) 	& 0x0F ) );
			radioBytes[index++]		= hexToAscii( addChecksum( ( data 		>> 16 ) 	& 0x0F ) );
			radioBytes[index++]		= hexToAscii( addChecksum( ( data 		>> 12 ) 	& 0x0F ) );
			radioBytes[index++]		= hexToAscii( addChecksum( ( data 		>> 8 ) 		& 0x0F ) );
			radioBytes[index++]		= hexToAscii( addChecksum( ( data 		>> 4 ) 		& 0x0F ) );
			radioBytes[index++]		= hexToAscii( addChecksum( ( data 		>> 0 ) 		& 0x0F ) );
			// The checksum nibbles are sent as hex characters but are not added to the sum.
			radioBytes[index++]		= hexToAscii( (byte) ( ( getChecksum() 	>> 4 ) 		& 0x0F ) );
			radioBytes[index++]		= hexToAscii( (byte) ( getChecksum() 				& 0x0F ) );
			// A carriage return ends the short frame.
			radioBytes[index++]		= 0x0D;
			// @formatter:on
		} else {
			// @formatter:off
			int index = 0;
			
			// The long format stores raw nibble values 0..15 rather than ASCII characters.
			radioMessage[index++]	= BluetoothConnection.RADIO_TILDE;
			radioMessage[index++]	= BluetoothConnection.RADIO_TILDE;
			radioMessage[index++]	= BluetoothConnection.RADIO_TILDE;
			radioMessage[index++]	= BluetoothConnection.RADIO_TILDE;
			radioMessage[index++]	= BluetoothConnection.RADIO_TILDE;
			radioMessage[index++]	= BluetoothConnection.RADIO_TILDE;
			radioMessage[index++]	= addChecksum( ( msgNr 		>> 4 ) 	& 0x0F );
			radioMessage[index++]	= addChecksum( ( msgNr 				& 0x0F ) );
			radioMessage[index++]	= addChecksum( ( msgSrc 	>> 4 ) 	& 0x0F );
			radioMessage[index++]	= addChecksum( ( msgSrc 			& 0x0F ) );
			// msgTime contributes 16 bits as four nibbles. Higher bits are dropped.
			radioMessage[index++]	= addChecksum( ( msgTime 	>> 12 ) & 0x0F );
			radioMessage[index++]	= addChecksum( ( msgTime 	>> 8 ) 	& 0x0F );
			radioMessage[index++]	= addChecksum( ( msgTime 	>> 4 ) 	& 0x0F );
			radioMessage[index++]	= addChecksum( ( msgTime 			& 0x0F ) );
			radioMessage[index++]	= addChecksum( ( msgInfo 	>> 4 ) 	& 0x0F );
			radioMessage[index++]	= addChecksum( ( msgInfo 			& 0x0F ) );
			radioMessage[index++]	= addChecksum( ( address 	>> 4 ) 	& 0x0F );
			radioMessage[index++]	= addChecksum( ( address 			& 0x0F ) );
			radioMessage[index++]	= addChecksum( ( subAddress 		& 0x0F ) );
			radioMessage[index++]	= addChecksum( ( opCode 			& 0x0F ) );
			radioMessage[index++]	= addChecksum( ( data 		>> 28 ) & 0x0F );
			radioMessage[index++]	= addChecksum( ( data 		>> 24 ) & 0x0F );
			radioMessage[index++]	= addChecksum( ( data 		>> 20 ) & 0x0F );
			radioMessage[index++]	= addChecksum( ( data 		>> 16 ) & 0x0F );
			radioMessage[index++]	= addChecksum( ( data 		>> 12 ) & 0x0F );
			radioMessage[index++]	= addChecksum( ( data 		>> 8 ) 	& 0x0F );
			radioMessage[index++]	= addChecksum( ( data 		>> 4 ) 	& 0x0F );
			radioMessage[index++]	= addChecksum( ( data 		>> 0 ) 	& 0x0F );
			// Checksum nibbles are stored raw, just like the fields.
			radioMessage[index++]	= (byte) ( ( getChecksum() >> 4 )  	& 0x0F );
			radioMessage[index++] 	= (byte) ( getChecksum()  			& 0x0F );
			radioMessage[index++] 	= BluetoothConnection.RADIO_EOM;		
			// @formatter:on
			radioBytes = radioMessage;
			// The comparison is against the whole data value. In sendMessage that value also holds
			// the outgoing data, so only data exactly equal to the padding sub-opcode logs the
			// short line.
			if ( data != SubOpCode.Padding.getIntegerValue() ) {
				StringBuilder sb = new StringBuilder();
				for ( byte frameByte : radioMessage )
					sb.append( String.format( "%02X ", frameByte ) );
				v( "-> " + sb.toString() );
			} else {
				v( "padding message" );
			}
		}
		// In the long format this is the shared buffer, so its bytes hold only until the next
		// call. Both callers write it while they still hold the stream lock.
		return radioBytes;
	}

	private static void v( String message, Object... args ) {
		Log.v( "BluetoothTx", String.format( message, args ) );
	}

	@SuppressWarnings( "unused" )
	private static void l( String message ) {
		Log.i( "BluetoothTx", message );
	}

	private static void w( String message ) {
		Log.w( "BluetoothTx", message );
	}

	private static void e( String message ) {
		Log.e( "BluetoothTx", message );
	}

}
