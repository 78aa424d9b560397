/*
 * Sends the driver app's outgoing socket traffic: location updates, trip-state changes,
 * acknowledgements and chat messages. Most methods build a Gson JsonObject and pass it to the
 * inherited sendMessage. Location and pong payloads are the exception: DriverService builds them
 * and they are written straight to the connection. All traffic uses the WebSocketConnection held
 * in the static DriverMessageHandler.mConnection, so that field is read on every call. Trip
 * methods start from createOperationJson with an operation id, an operation type and an action
 * path, while chat methods fill one shared envelope for one-to-one or broadcast delivery.
 */
package com.zenvobex.android.taxista.genericdriver.socket;

import android.util.Log;

import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.Audio;
import com.zenvobex.android.taxista.genericdriver.model.ChatMessage;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;
import com.zenvobex.android.taxista.genericdriver.model.IrcMessage;
import com.google.gson.JsonObject;
import com.technorides.common.socket.SocketMessageSender;
import com.technorides.common.trip.TypeOperation;
import com.technorides.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

import java.io.File;

public class DriverSocketMessageSender extends SocketMessageSender {

	/**
	 * Shared instance handed out by getInstance; it is null until the first call.
	 */
	private static DriverSocketMessageSender mInstance;
	public DriverSocketMessageSender(UserService service) {
		super(service);
	}
	


    /**
     * Creates the instance on the first call only; later calls return that same instance and
     * ignore their service argument.
     */
    public static DriverSocketMessageSender getInstance(DriverService service) {
        if (mInstance == null) {
        	mInstance = new DriverSocketMessageSender(service);
        }
        return mInstance ;
    }
	
	/**
	 * Static, so callers can check the shared connection without an instance; it reads the same
	 * field getConnection returns.
	 */
	public static boolean isConnected() {
		return DriverMessageHandler.mConnection.isConnected();
	}	
	@Override
	protected WebSocketConnection getConnection() {
		return DriverMessageHandler.mConnection;
	}
	/**
	 * Writes DriverService's JSON directly to the connection with no connected check; when
	 * inTransaction is true, the service's current operation id is also passed to getLocationJson.
	 */
	public void pushLocation(double latitude,double longitude,boolean inTransaction) 
	{
		DriverService driverService = (DriverService)mService;
			if (inTransaction==false) {	
				getConnection().sendTextMessage( driverService.getLocationJson(latitude,longitude,false));
			}else{
				getConnection().sendTextMessage(driverService.getLocationJson(latitude,longitude,true,driverService.getOpId()));
			}
	}
	/**
	 * Same two branches as the overload above, but no coordinates are passed to getLocationJson.
	 */
	public void pushLocation(boolean inTransaction) 
	{
		DriverService driverService = (DriverService)mService;
			if (inTransaction==false) {	
				getConnection().sendTextMessage( driverService.getLocationJson(false));
			}else{
				getConnection().sendTextMessage(driverService.getLocationJson(true,driverService.getOpId()));
			}
	}	
	/**
	 * Besides the operation fields, this sends the user's email, the opid again as a string, and
	 * timeEstimated, which is always the string "300".
	 */
	public void assignTrip(long opid){
		JsonObject obj = createOperationJson(opid, TypeOperation.ASSIGNEDTAXI,"driver/AssignTrip");
		obj.addProperty("email", mService.userInfo().getEmail());
		obj.addProperty("opid", Long.toString(opid));
		obj.addProperty("timeEstimated",Integer.toString(300));
		sendMessage(obj);
	}
	/**
	 * addToQueue and joinToQueue differ only in the action path; both repeat the id as
	 * operation_id.
	 */
	public void addToQueue(long opid){
		JsonObject obj = createOperationJson(opid, TypeOperation.ASSIGNEDTAXI,"driver/addToQueue");
		obj.addProperty("operation_id", Long.toString(opid));
		sendMessage(obj);
	}
	public void joinToQueue(long opid){
		JsonObject obj = createOperationJson(opid, TypeOperation.ASSIGNEDTAXI,"driver/joinToQueue");
		obj.addProperty("operation_id", Long.toString(opid));
		sendMessage(obj);
	}
	public void setAmount(long opId,double amount,String additional,String driverId){
		JsonObject obj = createOperationJson(opId, TypeOperation.COMPLETED,"driver/SetAmount");
		obj.addProperty("driver", driverId);
		// String.format uses the default locale, so 12.5 becomes "12,50" where a comma is the
		// decimal mark, and the replace turns it into "12.50"; two decimals are kept, so 3.456 is
		// sent as "3.46".
		obj.addProperty("amount", String.format("%.2f", amount).replace(",","."));
		obj.addProperty("additionals", additional);
		
		sendMessage(obj);
	}	
	public void acceptTrip(long opid){
		JsonObject obj = createOperationJson(opid, TypeOperation.ASSIGNEDTAXI,"driver/AcceptTrip");
		obj.addProperty("email", mService.userInfo().getEmail());
		sendMessage(obj);
	}
	public void cancelTrip(long opid){
		JsonObject obj = createOperationJson(opid, TypeOperation.CANCELED, "driver/CancelTrip");
		sendMessage(obj);
	}
	public void ringUser(long opid){
		JsonObject obj = createOperationJson(opid, TypeOperation.HOLDINGUSER, "driver/RingUser");
		sendMessage(obj);
	}
	public void atTripOrigin(long opid){
		JsonObject obj = createOperationJson(opid, TypeOperation.HOLDINGUSER, "driver/HoldingUser");
		sendMessage(obj);
	}	
	public void passengerOnBoard(long opid){
		JsonObject obj = createOperationJson(opid, TypeOperation.INTRANSACTION, "driver/InTransactionTrip");
		sendMessage(obj);
	}	
	public void finishTrip(long opid){
		JsonObject obj = createOperationJson(opid, TypeOperation.COMPLETED, "driver/FinishTrip");
		sendMessage(obj);
	}
	
	public void ackAudioReceived(String filename, String driverId){
		JsonObject obj = new JsonObject();
		obj.addProperty("action", "ackMessageReceived");
		obj.addProperty("id", driverId);
		obj.addProperty("filename", filename);
		sendMessage(obj);
	}
	
	public void ackPaymentMethodReceived(String token, String opid,String method){
		JsonObject obj = new JsonObject();
		obj.addProperty("action", "PaymentStarted");
		obj.addProperty("token", token);
		obj.addProperty("opid", opid);
		// When the socket is disconnected, the acknowledgement is skipped, with no queueing or
		// retry.
		if (this.getConnection().isConnected()) {
			sendMessage(obj);
		}
	}
	
	/**
	 * The caller supplies the action name, so one method can acknowledge different message kinds
	 * by id.
	 */
	public  void ackDriver(String messageId,String actionAck){
		JsonObject obj = new JsonObject();
		obj.addProperty("action", actionAck);
		obj.addProperty("id", messageId);
		super.sendMessage(obj);
	}	
	public void getOperation(){

		JsonObject obj = new JsonObject();
		obj.addProperty("action", "getOperation");
		
		sendMessage(obj);
	}

	/**
	 * Like pushLocation, this writes DriverService's JSON straight to the connection without a
	 * connected check.
	 */
	public void pong(String token){
		DriverService driverService = (DriverService)mService;
		getConnection().sendTextMessage(driverService.pongDriverJson());
	}

	public void sendText(ChatUser receiver, String text, String rtaxiId) {
		  // Text travels in the bytes field with an empty filename, and the type constant marks it
		  // as text.
		  ChatMessage message = new ChatMessage().setBytes(text).setFileName("").setTypeMessage(Utils.TYPE_MESSAGE_TEXT);
		  sendMessage(receiver, message,rtaxiId);
	}

	public void sendAudio(ChatUser receiver,String pathFile,String rtaxiId) {  
		 File file = new File(pathFile);
		  // Only the last path element is sent as the filename, so "/sdcard/rec/a1.3gp" goes out
		  // as "a1.3gp"; the content comes from Audio.getAudioFileBytes.
		  ChatMessage message = new ChatMessage().setBytes(Audio.getAudioFileBytes(pathFile)).setFileName(file.getName()).setTypeMessage(Utils.TYPE_MESSAGE_AUDIO);
		  sendMessage(receiver, message,rtaxiId);
	}

	/**
	 * Builds the one-to-one envelope, taking the sender id from the session and the receiver id
	 * and user type from the ChatUser; if the socket is down, the message is silently discarded.
	 */
	private void sendMessage(ChatUser receiver, ChatMessage message, String rtaxiId) {
	  JsonObject obj = new JsonObject();
	  obj.addProperty("action", "SendMessage");
	  obj.addProperty("sender_id", Utils.getUserSession().getId());
	  obj.addProperty("type", Utils.TYPE_ONE_TO_ONE);
	  obj.addProperty("receiver_id", receiver.getId());
	  obj.addProperty("type_user", receiver.getTypeUser());
	  obj.addProperty("rtaxi_id", rtaxiId);
	  obj.addProperty("filename", message.getFileName());
	  obj.addProperty("bytes", message.getBytes());
	  obj.addProperty("type_message", message.getTypeMessage());
	  if (this.getConnection().isConnected()) {
	    sendMessage(obj);
	  }
	}
	
	
	/**
	 * Sends the given message to every driver of the given radio taxi.
	 * @param ircMessage
	 * @param rtaxi
	 */
	public void broadcastText(IrcMessage ircMessage, String rtaxi){
		sendBroadcastMessage(ircMessage,rtaxi);
	}
	
	/**
	 * Broadcast counterpart of sendAudio, with the same file reading and name trimming but no
	 * receiver.
	 */
	public void broadcastAudio(String pathFile, String rtaxi){  
		File file = new File(pathFile);
		IrcMessage ircMessage = new IrcMessage();
		ircMessage.setBytes(Audio.getAudioFileBytes(pathFile)).setFileName(file.getName()).setTypeMessage(Utils.TYPE_MESSAGE_AUDIO);
		sendBroadcastMessage(ircMessage,rtaxi);
	}	
	
	/**
	 * Uses the same fields as the one-to-one envelope, except that receiver_id is absent and
	 * type_user is fixed to the driver type. The log line runs only after a send and prints the
	 * whole JSON, bytes included.
	 */
	private void sendBroadcastMessage(IrcMessage ircMessage, String rtaxiId) {
		  JsonObject obj = new JsonObject();
		  obj.addProperty("action", "SendMessage");
		  obj.addProperty("sender_id", Utils.getUserSession().getId());
		  obj.addProperty("type", Utils.TYPE_BROADCAST);
		  obj.addProperty("type_user", Utils.TYPE_USER_DRIVER);
		  obj.addProperty("rtaxi_id", rtaxiId);
		  obj.addProperty("filename", ircMessage.getFileName());
		  obj.addProperty("bytes", ircMessage.getBytes());
		  obj.addProperty("type_message", ircMessage.getTypeMessage());
		  if (this.getConnection().isConnected()) {
		    sendMessage(obj);
		    Log.d("SENDER IRC MESSAGE >> ", "SOCKET - "+obj.toString());
		  }
		}	

}
