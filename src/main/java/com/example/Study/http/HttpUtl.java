/*
 * Calls the server's HTTP API and reports results to listeners and handlers. Each public method
 * names a path and alternating form parameters, and gives request() a Result that turns either the
 * JSON answer or the failure reason into the caller's callback. request() runs post() on a new
 * thread and posts the outcome to the main looper, so callbacks always run on the main thread and
 * never inside the calling method. post() reads the host from NetworkUtils on every call, so a
 * changed server setting applies from the next request on.
 */
package com.example.Study.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.example.Study.BaseApplication;
import com.example.Study.NetworkUtils;
import com.example.Study.interFace.AddDeviceServerListener;
import com.example.Study.interFace.DeviceRelationBindListener;
import com.example.Study.interFace.GDevice;
import com.example.Study.interFace.GetBindDeviceListListener;
import com.example.Study.interFace.LoginListener;
import com.example.Study.interFace.QueryDeviceStateListener;
import com.example.Study.interFace.RegisterListener;
import com.example.Study.interFace.SubDeviceListener;
import com.example.Study.interFace.UnBindDeviceListener;
import com.example.Study.interFace.UpdatePwdDeviceListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器的HTTP接口：http://<服务器地址>:9998/...，表单参数，JSON应答 {"code":..,"msg":..}。
 * 每个请求在新线程中执行，结果在主线程交给监听器；网络异常时监听器收到失败代码。
 */
public class HttpUtl {
	private static final String TAG = "HttpUtl";
	/**
	 * One port for every path; only the host comes from settings.
	 */
	private static final int PORT = 9998;

	/** 请求结果，在主线程调用 */
	private interface Result {
		/**
		 * Receives every parsed answer, whatever its code; non-200 replies, timeouts and bad JSON
		 * go to onError instead.
		 */
		void onResult(JSONObject json) throws RemoteException;

		void onError(String reason) throws RemoteException;
	}

	/** 用户注册：1 成功，否则 status 为原因（"用户已存在"） */
	public void registerUserInfo(final String username, String password, final RegisterListener listener) {
		request("user/register", new Result() {
			public void onResult(JSONObject json) throws RemoteException {
				// Passes code and msg through unchanged; a network failure reports code 0 with the
				// exception text as the reason.
				listener.onRegisterUser(null, json.optInt("code"), json.optString("msg"));
			}

			public void onError(String reason) throws RemoteException {
				listener.onRegisterUser(null, 0, reason);
			}
		}, "user", username, "pwd", password);
	}

	/** 用户登录：2 失败（"用户不存在"、"密码错误"），成功时服务的handler收到消息3 {userName, strToken} */
	public void loginUserInfo(final String username, String password, final LoginListener listener,
			final Handler handler) {
		request("user/login", new Result() {
			public void onResult(JSONObject json) throws RemoteException {
				// optInt gives 0 when the answer has no code, so a missing code is treated as
				// success and the token message is still sent.
				int code = json.optInt("code");
				if (code != 2) {
					// Queued before anything the listener starts, so the service holds the token
					// before the next request.
					Bundle bnd = new Bundle();
					bnd.putString("userName", username);
					bnd.putString("strToken", json.optString("token"));
					handler.sendMessage(handler.obtainMessage(3, bnd));
				}
				listener.onLoginUser(null, code, json.optString("msg"));
			}

			public void onError(String reason) throws RemoteException {
				// A network failure reports 2, the same code as a refused login.
				listener.onLoginUser(null, 2, reason);
			}
		}, "user", username, "pwd", password);
	}

	/** 已绑定（订阅）的设备：2 失败 */
	public void getBindDeviceList(String token, final GetBindDeviceListListener listener) {
		request("device/list", new Result() {
			public void onResult(JSONObject json) throws RemoteException {
				List<GDevice> list = new ArrayList<GDevice>();
				JSONArray devices = json.optJSONArray("devices");
				// A missing "devices" array gives an empty list together with the server's code.
				for (int i = 0; devices != null && i < devices.length(); i++) {
					JSONObject obj = devices.optJSONObject(i);
					// Only mac and status are filled in on each device.
					GDevice device = new GDevice();
					device.setMacAdress(obj.optString("mac"));
					device.setDeviceStatus(obj.optInt("status"));
					list.add(device);
				}
				listener.onGetBindDeviceList(list, json.optInt("code"));
			}

			public void onError(String reason) throws RemoteException {
				listener.onGetBindDeviceList(new ArrayList<GDevice>(), 2);
			}
		}, "token", token);
	}

	/** 解除绑定：1 成功 */
	public void unBindDevice(final String mac, String token, final UnBindDeviceListener listener) {
		request("device/unbind", new Result() {
			public void onResult(JSONObject json) throws RemoteException {
				// mac echoes the caller's argument, not anything from the answer.
				listener.onUnBindDevice(mac, json.optInt("code"));
			}

			public void onError(String reason) throws RemoteException {
				listener.onUnBindDevice(mac, 0);
			}
		}, "token", token, "mac", mac);
	}

	/** 订阅设备：devSta 1 成功，否则 eType 119 为设备不存在 */
	public void setSubDevice(final String mac, String token, final SubDeviceListener listener) {
		request("device/subscribe", new Result() {
			public void onResult(JSONObject json) throws RemoteException {
				listener.onSubDevice(mac, json.optInt("code"), json.optInt("eType"));
			}

			public void onError(String reason) throws RemoteException {
				// eType -1 on failure, while a server answer without eType gives 0 through optInt.
				listener.onSubDevice(mac, 0, -1);
			}
		}, "token", token, "mac", mac);
	}

	/** 查询设备状态：-2 请求失败；每个设备 1 在线，2 离线，4 未订阅，5 密码错误，0 未知 */
	public void doQueryDeviceState(Context context, final List<GDevice> deviceList, String token,
			final QueryDeviceStateListener listener) {
		// token, then a "mac" and a "pwd" for each device
		String[] params = new String[2 + 4 * deviceList.size()];
		params[0] = "token";
		params[1] = token;
		for (int i = 0; i < deviceList.size(); i++) {
			params[2 + 4 * i] = "mac";
			// Values are read now on the caller's thread, so later edits to the devices do not
			// change this request.
			params[3 + 4 * i] = deviceList.get(i).getMacAdress();
			params[4 + 4 * i] = "pwd";
			params[5 + 4 * i] = deviceList.get(i).getDevicePswd();
		}
		request("device/state", new Result() {
			public void onResult(JSONObject json) throws RemoteException {
				// Any code other than 0 reports -2 and leaves every device's status untouched.
				if (json.optInt("code") != 0) {
					listener.onQueryDeviceState(deviceList, -2);
					return;
				}
				JSONArray states = json.optJSONArray("devices");
				for (GDevice device : deviceList) {
					int status = 0;
					// Every entry is checked, ignoring case; if a MAC appears twice the last entry
					// wins, and a device with no entry gets 0.
					for (int i = 0; states != null && i < states.length(); i++) {
						JSONObject obj = states.optJSONObject(i);
						if (obj.optString("mac").equalsIgnoreCase(device.getMacAdress())) {
							status = obj.optInt("status");
						}
					}
					// Updates the caller's own GDevice objects on the main thread, then hands back
					// that same list.
					device.setDeviceStatus(status);
				}
				listener.onQueryDeviceState(deviceList, 0);
			}

			public void onError(String reason) throws RemoteException {
				listener.onQueryDeviceState(deviceList, -2);
			}
		}, params);
	}

	/** 修改设备密码：1 成功 */
	public void updateDevicePwd(final String mac, String oldPwd, String newPwd, String token,
			final UpdatePwdDeviceListener listener) {
		request("device/password", new Result() {
			public void onResult(JSONObject json) throws RemoteException {
				listener.onUpdatePwdDevice(mac, json.optInt("code"), json.optString("msg"));
			}

			public void onError(String reason) throws RemoteException {
				listener.onUpdatePwdDevice(mac, 0, reason);
			}
		}, "token", token, "mac", mac, "oldPwd", oldPwd, "newPwd", newPwd);
	}

	/** 设备关联（editType true 绑定，false 解除）：1 成功 */
	public void deviceRelationBind(final String deviceId, final String relationId, boolean editType,
			final DeviceRelationBindListener listener) {
		// bind travels as the text "true" or "false".
		request("device/relation", new Result() {
			public void onResult(JSONObject json) throws RemoteException {
				listener.onDeviceRelationBind(deviceId, relationId, json.optInt("code"));
			}

			public void onError(String reason) throws RemoteException {
				listener.onDeviceRelationBind(deviceId, relationId, 0);
			}
		}, "mac", deviceId, "relation", relationId, "bind", String.valueOf(editType));
	}

	/** 消息详情：handler 收到消息2 {"result":{msgid,title,desc},"mymsg":..}，失败时消息 -1 */
	public void getMessageInfo(String msgId, String token, final Handler handler) {
		request("message/info", new Result() {
			public void onResult(JSONObject json) {
				// An answer without a "result" object is treated like a network failure (message
				// -1); otherwise the whole answer goes as msg.obj of message 2.
				if (json.optJSONObject("result") == null) {
					handler.sendEmptyMessage(-1);
					return;
				}
				handler.sendMessage(handler.obtainMessage(2, json));
			}

			public void onError(String reason) {
				handler.sendEmptyMessage(-1);
			}
		}, "token", token, "msgid", msgId);
	}

	/** 添加设备到后台：0 已添加，status 为说明 */
	public void addDeviceToServer(final String mac, final AddDeviceServerListener listener) {
		request("device/add", new Result() {
			public void onResult(JSONObject json) throws RemoteException {
				listener.onAddDevice(mac, json.optInt("code"), json.optString("msg"));
			}

			public void onError(String reason) throws RemoteException {
				// A network failure reports -1 with the exception text.
				listener.onAddDevice(mac, -1, reason);
			}
		}, "mac", mac);
	}

	private void request(final String path, final Result result, final String... params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Exactly one of json and error ends up set, because post either returns an object
				// or throws.
				JSONObject json = null;
				String error = null;
				try {
					json = post(path, params);
				} catch (Exception e) {
					Log.e(TAG, "请求失败：" + path + "，" + e);
					error = e.toString();
				}
				final JSONObject answer = json;
				final String reason = error;
				// Posting to the main looper lets listeners update views; the worker thread ends
				// once the post is queued.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							if (answer != null) {
								result.onResult(answer);
							} else {
								result.onError(reason);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	/** POST 表单（参数名、值交替），返回应答的JSON */
	private JSONObject post(String path, String... params) throws IOException, JSONException {
		String host = NetworkUtils.getServerHost(BaseApplication.getInstance());
		StringBuilder body = new StringBuilder();
		// Names and values alternate, and a lone trailing name is dropped because i+1 must be in
		// range; only values are URL-encoded, with null sent as empty, so ("user","a
		// b","pwd",null) gives user=a+b&pwd=.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + ":" + PORT + "/" + path)
				.openConnection();
		try {
			// Five-second limits on connecting and on each read; running past them throws
			// SocketTimeoutException, which ends in onError.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 becomes an IOException, so the body of an error reply is
			// never parsed.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// The body must be a JSON object; an array or plain text throws JSONException.
			return new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
		} finally {
			// Runs on every path, including when an exception is thrown.
			conn.disconnect();
		}
	}
}
