/*
 * Obtains and caches a server session id for the SDK. obtainSession checks that an id and key are
 * configured, then calls requestSession up to three times. Each request is framed by PacketCodec
 * and carries a JSON body whose parameters are encrypted with the key from getDesKey, with that
 * key itself RSA-encrypted under the public key as a sign field. Each non-null response is passed
 * to SdkCore.setSession, and the first non-empty session id is kept until clearSession removes it.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager extends BaseService {

	private String sessionId;

	SessionManager() {

	}

	/**
	 * Synchronized so that concurrent callers share one request cycle: a second caller waits and
	 * then finds the cached id. Throws UNKNOWN only after all three attempts yield no session id.
	 */
	public synchronized String obtainSession(Context context) throws SessionException, NetworkDisconnectException {
		String sess = null;
		SdkCore sdkCore = ServiceLocator.getSdkCore();
		int id = sdkCore.getId(context);
		String key = sdkCore.getKey(context);
		if (id == 0) {
			throw new SessionException(ResultCode.UNINIT_APPKEY.code);
		}
		if (TextUtils.isEmpty(key)) {
			throw new SessionException(ResultCode.UNINIT_APPSECRETE.code);
		}
		sess = sessionId;
		if (sess == null) {
			for (int i = 0; i < 3; i++) {
				SessionResponse resp = requestSession(context);
				if (resp != null) {
					// Settings from a response are stored even when its session id is empty, in
					// which case the loop tries again.
					sdkCore.setSession(context, resp.publicKey, resp.showOffers, resp.webUrl,
							resp.webRequestParams, resp.sessionId);
					if (!TextUtils.isEmpty(resp.sessionId)) {
						sess = resp.sessionId;
						break;
					}
				}
			}
			if (sess == null) {
				throw new SessionException(ResultCode.UNKNOWN.code);
			} else {
				sessionId = sess;
			}
		}

		return sess;
	}

	private SessionResponse requestSession(Context context) throws NetworkDisconnectException, SessionException {
		SessionResponse requestSession = null;
		byte reqBody[] = buildRequestBody(context);
		// Sent with packet type 0 and command 2001; the null id makes buildPacket use its fixed
		// default id.
		byte[] packetBytes = PacketCodec.buildPacket(reqBody, (byte) 0, 2001, null);
		if (packetBytes != null) {
			HttpRequest req = new HttpRequest();
			ByteArrayEntity entity = new ByteArrayEntity(packetBytes);
			req.setEntity(entity);
			byte[] responseBody = null;
			try {
				HttpResponse2 resp = HttpClient2.getInstance().post(context, "http://api.example/index.php/server2", req,
						HttpResponse2.class);
				responseBody = resp.getBody();
				PacketCodec.Packet packet = PacketCodec.parsePacket(responseBody);
				// Status 0 and 1001 carry a session response, and 3, 4, 8 and 9 throw
				// SDK_DEPRECATED. 1002 and 1003 clear the stored key and return null, so
				// obtainSession's loop retries. 1004 and any other status throw at once, ending
				// the retries.
				switch (packet.header.status) {
				case 0:
				case 1001: {
					String responseString;
					try {
						responseString = new String(packet.body, "utf-8");
						requestSession = JsonParser.fromJson(responseString, SessionResponse.class);
					} catch (Exception e) {
						// A body that fails to decode or parse leaves the result null, which
						// obtainSession treats as a failed attempt.
						e.printStackTrace();
					}
				}
					break;
				case 3:
				case 4:
				case 8:
				case 9:
					throw new SessionException(ResultCode.SDK_DEPRECATED.code);
				case 1002:
					ServiceLocator.getSdkCore().clearDesKey(context);
					break;
				case 1003:
					ServiceLocator.getSdkCore().clearDesKey(context);
					break;
				case 1004:
					throw new SessionException(ResultCode.APP_NOT_AUTHORIZED.code);
				default:
					throw new SessionException(ResultCode.UNKNOWN.code);
				}
			} catch (DecodeException e1) {
				// Decode and transport errors are swallowed the same way, returning null so
				// another attempt can run.
				e1.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		return requestSession;
	}

	/**
	 * Returns null when any step fails. The JSON has three fields: publickey, sign (Base64 of the
	 * getDesKey bytes RSA-encrypted with that public key) and body (from encryptBody).
	 */
	private byte[] buildRequestBody(Context context) {
		byte[] data = null;
		try {
			SdkCore sdkCore = ServiceLocator.getSdkCore();
			JSONObject jsonMain = new JSONObject();
			String pubKey = sdkCore.getPublicKey(context);
			jsonMain.put("publickey", pubKey);
			// These default-charset bytes are used both for the sign and as the encryption key in
			// encryptBody, so the two stay consistent.
			byte[] des = sdkCore.getDesKey(context).getBytes();
			String sign = Base64Util.encode(RsaEncryptor.rsaEncrypt(context, des, pubKey));
			jsonMain.put("sign", sign);
			RequestParams params = sdkCore.getParams(context);
			String desbody = encryptBody(context, params, des);
			jsonMain.put("body", desbody);
			String mainString = jsonMain.toString();
			data = mainString.getBytes("utf-8");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Serializes the parameters to JSON, encrypts the UTF-8 bytes with the given key and
	 * Base64-encodes them; returns null on any failure.
	 */
	private String encryptBody(Context context, RequestParams params, byte[] des) {
		String body = null;
		try {
			String result = JsonParser.toJson(params);
			byte[] desedString = CryptoUtils.encrypt(result.getBytes("utf-8"), des);
			body = Base64Util.encode(desedString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Clears only if the given id is the current one, so a caller holding an old id cannot discard
	 * a newer session obtained meanwhile.
	 */
	public synchronized void clearSession(String loseSession) {
		if (TextUtils.equals(sessionId, loseSession)) {
			sessionId = null;
		}
	}

	/**
	 * Carries a ResultCode code value that callers read back through getErrorCode.
	 */
	public static class SessionException extends Exception {
		private static final long serialVersionUID = 1L;

		private int mCode;

		public SessionException(int code) {
			super();
			mCode = code;
		}

		public int getErrorCode() {
			return mCode;
		}

	}

	/**
	 * Response fields mapped by JsonField to the server's JSON keys.
	 */
	public static class SessionResponse {
		@JsonField(name = "sessionid")
		public String sessionId;
		@JsonField(name = "publickey")
		public String publicKey;
		@JsonField(name = "show_offers")
		public int showOffers;
		@JsonField(name = "web_url")
		public String webUrl;
		@JsonField(name = "web_request_params")
		public String webRequestParams;
	}
}
