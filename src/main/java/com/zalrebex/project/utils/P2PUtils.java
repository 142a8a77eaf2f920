/*
 * Static helpers that turn chats and messages into P2P transfer models, convert those models to
 * and from JSON with Jackson, and carry attached files as Base64 text. To send, convertZMToZMPP2P
 * copies the message fields and Base64-encodes the file read by convertFileToByteArray, then
 * toJson serializes the result. To receive, the reverseParser methods rebuild JsonModel or
 * ZangiMessageP2P objects, and write decodes the file content into PathManager's incoming
 * directory. The class keeps no state, and each JSON call builds its own ObjectMapper. Failures
 * are printed and come back as null or an unchanged message, not as exceptions.
 */
package com.zalrebex.project.utils;

import android.util.Base64;

import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiFileInfo;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.screens.P2PConnection.AdapterForDataTransfer;
import com.zalrebex.project.screens.P2PConnection.ConversationP2P;
import com.zalrebex.project.screens.P2PConnection.JsonModel;
import com.zalrebex.project.screens.P2PConnection.Model;
import com.zalrebex.project.screens.P2PConnection.ZangiMessageP2P;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import transport.core.ConnectionBuilder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P2PUtils {
    public P2PUtils() {
    }

    /**
     * Android's DEFAULT flag gives padded, line-wrapped Base64; write decodes with the same flag.
     */
    public static String convertByteArrayBase64String(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * Reads the whole file into memory in 8 KB chunks. Returns null if opening or reading fails,
     * and an empty array for an empty file. The finally block closes both streams again, so they
     * are released on the failure path too.
     */
    public static byte[] convertFileToByteArray(File file) {
        byte[] buffer = null;
        InputStream inputStream = null;
        ByteArrayOutputStream bos = null;

        try {
            inputStream = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int bytesRead;

            while ((bytesRead = inputStream.read(b)) != -1) {
                bos.write(b, 0, bytesRead);
            }

            buffer = bos.toByteArray();
            inputStream.close();
            bos.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bos != null) {
                    bos.close();
                }

            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return buffer;
    }

    /**
     * Removes leftover separators from generated JSON-like text. ",{}" is removed before "{}" so
     * the comma goes with the empty object: "[1,{},2]" becomes "[1,2]". ",[," and ",,]" are
     * deleted whole.
     */
    public static String getClearedString(String string) {
        string = string.replaceAll(",\\[\\,", "");
        string = string.replaceAll(",\\,\\]", "");
        string = string.replaceAll(",\\{\\}", "");
        string = string.replaceAll("\\{\\}", "");
        return string;
    }

    /**
     * Compares canonical paths, so ".", ".." and symbolic links are resolved first. The separator
     * added to the prefix stops a sibling such as "in2" from passing for "in", and it makes the
     * directory itself count as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Joins group + "/" + gid. Callers pass the chat id first and the sender second, which gives
     * "sender/chat".
     */
    private static String getFromForGroup(String gid, String group) {
        return group + "/" + gid;
    }

    public static List<Conversation> getGroupConversations(List<Conversation> conversationList) {
        List<Conversation> list = new ArrayList<>();
        for (Conversation conversation : conversationList) {
            if (conversation.isGroup()) {
                list.add(conversation);
            }
        }
        return list;
    }

    /**
     * Reverses getGroupMemberNumbersEncode. String.split drops trailing empty fields, and an empty
     * input still yields one empty string.
     */
    public static List<String> getGroupMemberNumbersDecode(String numbers) {
        List<String> list = new ArrayList<>();
        String[] strings = numbers.split(",");
        for (int i = 0; i < strings.length; i++) {
            list.add(strings[i]);
        }
        return list;
    }

    /**
     * Keeps the part of each member JID before "@" and joins them with commas, so "111@x" and
     * "222@x" give "111,222". An empty list gives "".
     */
    public static String getGroupMemberNumbersEncode(List<ChatMember> memberList) {
        String numbrt = "";
        for (int i = 0; i < memberList.size(); i++) {
            numbrt += memberList.get(i).getMemberJid().split("@")[0];
            if (i < memberList.size() - 1) {
                numbrt += ",";
            }
        }
        return numbrt;
    }

    /**
     * Every entry is scanned, so the last one whose peer equals the builder wins. Returns "" when
     * none matches.
     */
    public static String getNumberFromRemotePeer(ConnectionBuilder connectionBuilder) {
        List<Model> list = AdapterForDataTransfer.getInstance().getRemotePeer();
        String number = "";
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getRemotePeer().equals(connectionBuilder)) {
                number = list.get(i).getData();
            }
        }
        return number;
    }

    /**
     * Integer percent rounded down: 3 of 8 gives 300 / 8 = 37. A zero n2 throws
     * ArithmeticException, which is logged, and 1 is returned.
     */
    public static int getPercent(int n1, int n2) {
        int result = 1;
        try {
            result = (n1 * 100) / n2;
        } catch (ArithmeticException exception) {
            Log.i("P2PLog", "get Percent method " + exception.getMessage());
        }
        return result;
    }

    public static String hashMaptoJsonString(Map<String, Object> map) {
        return toJson(map);
    }

    /**
     * Valid means it parses as a JSON object or, failing that, as an array. So "[]" passes, while
     * a bare number or an empty string fails.
     */
    public static boolean isJSONValid(String jsonInString) {
        try {
            new JSONObject(jsonInString);
        } catch (JSONException ex) {
            try {
                new JSONArray(jsonInString);
            } catch (JSONException ex1) {
                Log.i("P2PLog", "invalid Json invalid invalid invalid "+jsonInString+" "+ex1.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * The mapper accepts backslash escapes of any character and raw control characters in strings,
     * and it skips fields JsonModel does not declare. Any failure is printed and gives null.
     */
    public static JsonModel reverseParserJsontoHashMap(String json) {

        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

        JsonModel map = null;

        try {
            map = mapper.readValue(json, new TypeReference<JsonModel>() {
            });
            Log.i("P2PLog", "Reverse json  " + json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    public static ZangiMessageP2P reverseParserJsontoZangiMessageP2P(String json){
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

        ZangiMessageP2P zangiMessageP2P = null;
        try {
            zangiMessageP2P = mapper.readValue(json, new TypeReference<ZangiMessageP2P>(){});
            Log.i("serg", "Reverse json ZangiMessageP2P " + zangiMessageP2P);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zangiMessageP2P;
    }

    /**
     * A serialization failure is printed and null is returned instead of a string.
     */
    public static String toJson(Object map) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);


        String json = null;
        try {
            json = mapper.writeValueAsString(map);
            Log.i("P2PLog", "Parsing json  " + json);
        } catch (IOException e) {
            e.printStackTrace();
        }


        return json;
    }

    /**
     * Saves received Base64 content as a file in the incoming directory and always returns the
     * same message object. Images, videos and voice notes are named msgId plus a fixed extension.
     * File messages take their name from the ZangiFileInfo JSON in msgInfo and also get their
     * paths set.
     */
    public static ZangiMessage write(String base64Data, String msgId, int msgType, ZangiMessage message) {
        String fileName = "";

        if (msgType == MessageType.image.getValue()) {
            fileName = msgId + ".jpg";
        } else if (msgType == MessageType.video.getValue()) {
            fileName = msgId + ".mp4";
        } else if (msgType == MessageType.voice.getValue()) {
            fileName = msgId + ".m4a";
        } else if (msgType == MessageType.file.getValue()) {
            ObjectMapper objectMapper = new ObjectMapper();
            ZangiFileInfo fileInfo = null;
            try {
                fileInfo = objectMapper.readValue(message.getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                });
                fileName = fileInfo.getFullFileName();
                // filePath and extra are set only if the name resolves inside the incoming
                // directory, the same rule the write below applies.
                if (isInsideDirectory(new File(PathManager.INSTANCE.getINCOMING_DIR()), new File(PathManager.INSTANCE.getINCOMING_DIR()+fileName))) {
                    message.setFilePath(PathManager.INSTANCE.getINCOMING_DIR()+fileName);
                    message.setExtra(PathManager.INSTANCE.getINCOMING_DIR()+fileName);
                }
                // Set to "from/msgId" even when the local path was refused.
                String remotePath = message.getFrom()+"/"+message.getMsgId();
                message.setFileRemotePath(remotePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {

            /* Directory and the file name to be saved. */
            String file = fileName;
            File newFile = new File(PathManager.INSTANCE.getINCOMING_DIR()+file);
            // An empty name, from an unknown message type or an unparseable msgInfo, points at the
            // directory itself. The prefix check rejects it, so the write is skipped and the catch
            // below logs it.
            if (!isInsideDirectory(new File(PathManager.INSTANCE.getINCOMING_DIR()), newFile)) {
                throw new IOException("Invalid file name: " + file);
            }


            /* Writing bytes to the file */
            byte[] data = Base64.decode(base64Data,Base64.DEFAULT);
            // The data was decoded before this open, so malformed Base64 creates no file. If the
            // write or flush then fails, the partial file is deleted.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newFile));
            boolean written = false;
            try {
                bos.write(data);
                bos.flush();
                written = true;
            } finally {
                bos.close();
                if (!written) {
                    newFile.delete();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;

    }
    /**
     * In chats whose id contains "gid", from becomes "sender/chat". Otherwise from holds the other
     * party: the sender when incoming, the recipient when outgoing. A null msgInfo or to becomes
     * "".
     */
    public static ZangiMessageP2P convertZMToZMPP2P(ZangiMessage zangiMessages) {
        ZangiMessageP2P zangiMessageP2P = new ZangiMessageP2P();
        zangiMessageP2P.setChat(zangiMessages.getChat());
        if (zangiMessages.getChat().contains("gid")) {
            zangiMessageP2P.setFrom(getFromForGroup(zangiMessages.getChat(), zangiMessages.getFrom()));
        } else {
            zangiMessageP2P.setFrom(zangiMessages.isIncoming() ? zangiMessages.getFrom() : zangiMessages.getTo());
        }
        zangiMessageP2P.setIsRecived(zangiMessages.isIncoming() ? 1 : 0);
        zangiMessageP2P.setMsg(zangiMessages.getMsg());
        zangiMessageP2P.setMsgId(zangiMessages.getMsgId());
        zangiMessageP2P.setMsgInfo(zangiMessages.getMsgInfo()==null?"":zangiMessages.getMsgInfo());
        zangiMessageP2P.setMsgType(zangiMessages.getMsgType());
        zangiMessageP2P.setSeen(zangiMessages.isSeen()?"1":"0");
        // "1" for any status at or past delivery in MessageStatus order.
        zangiMessageP2P.setDelivery(zangiMessages.getStatus().getValue() >= MessageStatus.delivery.getValue() ? "1" : "0");
        zangiMessageP2P.setTime(zangiMessages.getTime());
        zangiMessageP2P.setFileSize(zangiMessages.getFileSize());
        zangiMessageP2P.setTo(zangiMessages.getTo()==null?"":zangiMessages.getTo());
        // The attachment goes inline as Base64. File-type messages are read from the incoming
        // directory by name and type, and all others from filePath. On any failure data is left
        // unset.
        if (zangiMessages.getFilePath() != null) {
            try {
                String path = "";
                if(zangiMessages.getMessageType() == MessageType.file) {
                    path = PathManager.INSTANCE.getINCOMING_DIR()+zangiMessages.getZangiFileInfo().getFileName()+"."+zangiMessages.getZangiFileInfo().getFileType();
                }
                Log.i("P2PLog","HHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHH "+path);
                String valueFromBase64 = convertByteArrayBase64String(convertFileToByteArray(new File(path.isEmpty()?zangiMessages.getFilePath():path)));

                zangiMessageP2P.setData(valueFromBase64 == null ? "" : valueFromBase64);

            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i("P2PLog", "Preparing ZMP2P for parse json " + zangiMessageP2P.toString());
        return zangiMessageP2P;
    }

    /**
     * Maps each conversation to its name, JID and comma-joined member numbers. getZangiGroup is
     * dereferenced, so the list should hold only group conversations, such as those from
     * getGroupConversations.
     */
    public static List<ConversationP2P> convertZCtoZCP2P(List<Conversation> conversationList) {
        List<ConversationP2P> list = new ArrayList<>();
        for (Conversation conversation : conversationList) {
            ConversationP2P conversationP2P = new ConversationP2P();
            conversationP2P.setName(conversation.getName());
            conversationP2P.setUid(conversation.getConversationJid());
            conversationP2P.setMembers(getGroupMemberNumbersEncode(conversation.getZangiGroup().getAllMembers()));
            list.add(conversationP2P);
        }
        return list;
    }

    /**
     * Batch version of the single-message conversion with two differences. data starts as "", so a
     * failed read still leaves an empty string. Attachments are always read from filePath,
     * file-type messages included.
     */
    public static List<ZangiMessageP2P> convertZMToZMPP2P(List<ZangiMessage> zangiMessages) {
        List<ZangiMessageP2P> zangiMessageList = new ArrayList<>();
        for (int i = 0; i < zangiMessages.size(); i++) {
            ZangiMessageP2P zangiMessageP2P = new ZangiMessageP2P();
            ZangiMessage zangiMessage = zangiMessages.get(i);
            zangiMessageP2P.setChat(zangiMessage.getChat());
            if (zangiMessage.getChat().contains("gid")) {
                zangiMessageP2P.setFrom(getFromForGroup(zangiMessage.getChat(), zangiMessage.getFrom()));
            } else {
                zangiMessageP2P.setFrom(zangiMessage.isIncoming() ? zangiMessage.getFrom() : zangiMessage.getTo());
            }
            zangiMessageP2P.setIsRecived(zangiMessage.isIncoming() ? 1 : 0);
            zangiMessageP2P.setMsg(zangiMessage.getMsg());
            zangiMessageP2P.setMsgId(zangiMessage.getMsgId());
            zangiMessageP2P.setMsgInfo(zangiMessage.getMsgInfo() == null ? "" : zangiMessage.getMsgInfo());
            zangiMessageP2P.setMsgType(zangiMessage.getMsgType());
            zangiMessageP2P.setSeen(zangiMessage.isSeen() ? "1" : "0");
            zangiMessageP2P.setDelivery(zangiMessage.getStatus().getValue() >= MessageStatus.delivery.getValue() ? "1" : "0");
            zangiMessageP2P.setTime(zangiMessage.getTime());
            zangiMessageP2P.setData("");
            zangiMessageP2P.setFileSize(zangiMessage.getFileSize());
            zangiMessageP2P.setTo(zangiMessage.getTo() == null ? "" : zangiMessage.getTo());
            if (zangiMessage.getFilePath() != null) {
                try {
                    String valueFromBase64 = convertByteArrayBase64String(convertFileToByteArray(new File(zangiMessage.getFilePath())));
                    zangiMessageP2P.setData(valueFromBase64 == null ? "" : valueFromBase64);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("P2PLog", "Preparing ZMP2P for parse json " + zangiMessageP2P.toString());
            zangiMessageList.add(zangiMessageP2P);
        }
        return zangiMessageList;
    }
}
