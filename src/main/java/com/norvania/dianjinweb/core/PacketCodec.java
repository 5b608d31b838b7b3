/*
 * Frames request bytes into a binary packet and unframes response packets, using DataOutputStream
 * and DataInputStream in big-endian order. Outgoing packets get a header carrying type, command,
 * body length and a text id. Incoming packets are read with a different header layout carrying
 * status and a numeric id, then gunzipped when their type is 1. encodeRequest builds the JSON
 * request from a process-wide cached copy of the common parameters plus per-call ones, and passes
 * it through applyTransform.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketCodec {
	/**
	 * Response header as read by readHeader: 1 + 2 + 4 + 4 + 21 = 32 bytes.
	 */
	public static class PacketHeader {
		public byte type;
		public short command;
		public int status;
		public int id;
		public byte[] reserved = new byte[21];
	}

	public static class Packet {
		public PacketHeader header;
		public byte[] body;
	}

	/**
	 * Header size with a null id: 2 + 1 + 2 + 4 + 32 + 23 = 64 bytes, followed by the body
	 * unchanged. A longer or non-ASCII id makes the header longer, since the id is written without
	 * a length field.
	 */
	public static byte[] buildPacket(byte[] body, byte type, int command, String id) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(buffer);
		try {
			dos.writeShort(13);
			dos.writeByte(type);
			dos.writeShort(command);
			// The length field counts the body only, not the header.
			dos.writeInt(body.length);
			if (id == null) {
				id = "00000000000000000000000000000000";
			}
			dos.write(id.getBytes("utf-8"));
			dos.write(new byte[23]);
			dos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		byte[] packet = buffer.toByteArray();
		byte[] result = concatBytes(packet, body);
		return result;
	}

	/**
	 * Returns null when either array is null; otherwise returns the header bytes followed by the
	 * body bytes.
	 */
	private static byte[] concatBytes(byte[] packet, byte[] body) {
		byte[] result = null;
		if (packet != null && body != null) {
			result = new byte[packet.length + body.length];
			ByteArrayBuffer bab = new ByteArrayBuffer(result.length);
			bab.append(packet, 0, packet.length);
			bab.append(body, 0, body.length);
			result = bab.toByteArray();
		}
		return result;
	}

	public static Packet parsePacket(byte[] response) throws DecodeException {
		if (response == null || response.length <= 0) {
			return null;
		}
		Packet packet = new Packet();
		packet.header = new PacketHeader();
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new ByteArrayInputStream(response));
			readHeader(dis, packet.header);
			// Everything after the 32-byte header is treated as the body; a response that is only
			// a header leaves packet.body null.
			byte[] body = new byte[dis.available()];
			int bytesRead = dis.read(body);
			if (bytesRead > 0) {
				packet.body = decodeBody(body, packet.header.type);
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new DecodeException(String.valueOf(e));
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return packet;
	}

	private static void readHeader(DataInputStream dis, PacketHeader header) throws IOException {

		header.type = dis.readByte();
		header.command = dis.readShort();
		header.status = dis.readInt();
		header.id = dis.readInt();
		dis.read(header.reserved);
	}

	/**
	 * Only type 1 is transformed (gunzipped); every other type, and an empty body, is returned
	 * unchanged.
	 */
	private static byte[] decodeBody(byte[] body, int type) throws IOException {
		if (body != null && body.length > 0) {
			switch (type) {
			case 1:
				return GzipUtil.decompress(body);
			default:
				return body;
			}
		}
		return body;
	}

	/**
	 * Cached JSON of the common request parameters, built on the first encodeRequest call and
	 * reused for the rest of the process, so later changes to those parameters are not picked up.
	 */
	private static String cachedConfig;

	public static byte[] encodeRequest(Context context, HashMap<String, Object> params, byte type)
			throws JSONException, UnsupportedEncodingException {
		if (cachedConfig == null) {
			RequestParams reqParams = ServiceLocator.getSdkCore().getParams(context);
			try {
				cachedConfig = JsonParser.toJson(reqParams);
			} catch (Exception e) {
				e.printStackTrace();
				throw new JSONException(e == null ? "unknown" : e.getMessage());
			}
		}
		// A new JSONObject is parsed from the cached string on each call, so per-call keys never
		// leak into the cache.
		JSONObject jo = new JSONObject(cachedConfig);
		if (params != null) {
			Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				try {
					// Per-call values overwrite common ones with the same key; a value JSONObject
					// rejects is logged and skipped rather than failing the request.
					jo.put(entry.getKey(), entry.getValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		SdkCore sdkCore = ServiceLocator.getSdkCore();
		return applyTransform(context, jo.toString().getBytes("utf-8"),
				sdkCore.getDesKey(context).getBytes("utf-8"), sdkCore.getPublicKey(context), type);
	}

	// type 1: gzip, 2: encrypt + base64, 3: gzip + encrypt, 4: RSA; anything else leaves the body as is
	private static byte[] applyTransform(Context context, byte[] body, byte[] desKey, String publicKey, int type)
			throws JSONException {

		// Every failure, checked or not, is rethrown as JSONException, so encodeRequest exposes
		// one checked type for all encoding errors.
		byte[] encryptedBody = body;
		try {
			switch (type) {
			case 1:
				encryptedBody = GzipUtil.compress(body);
				break;
			case 2:
				// Type 2 is the only branch that produces text: the encrypted bytes are
				// Base64-encoded and sent as their default-charset bytes.
				encryptedBody = Base64Util.encode(CryptoUtils.encrypt(body, desKey)).getBytes();
				break;
			case 3:
				byte[] gziped = GzipUtil.compress(body);
				encryptedBody = CryptoUtils.encrypt(gziped, desKey);
				break;
			case 4:
				encryptedBody = RsaEncryptor.rsaEncrypt(context, body, publicKey);
				break;
			default:
				encryptedBody = body;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new JSONException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new JSONException(e.getMessage());
		}
		return encryptedBody;
	}
}
