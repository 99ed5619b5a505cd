/*
 * Parcelable carrier of a message's content and target MAC, plus a type and token that are set
 * after construction. writeToParcel and CREATOR must keep the same field order: content, second,
 * MAC, type, then token. Reordering either side would shift every later field.
 */
package com.example.Study.interFace;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条发往设备（或收到）的消息：内容为十六进制字符串或字节数组，目标设备MAC，消息类型与HTTP令牌。
 */
public class MessageEntity implements Parcelable {
    /**
     * Declared as Object so one class can carry a String or a byte[]; for example, BusinessOperate
     * stores a byte[] here, so readers must check the runtime type before casting.
     */
    private Object msgContent;
    // 调用方给出的第二个字段（控制界面传 "000000"）
    private String second;
    private String toMacAdress;
    private int msgType;
    private String authtoken;

    public MessageEntity(Object msgContent, String second, String toMacAdress) {
        this.msgContent = msgContent;
        this.second = second;
        this.toMacAdress = toMacAdress;
    }

    public Object getMsgContent() {
        return msgContent;
    }

    public String getToMacAdress() {
        return toMacAdress;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setAuthtoken(String authtoken) {
        this.authtoken = authtoken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps the type, so a String comes back as a String and bytes as bytes.
        dest.writeValue(msgContent);
        dest.writeString(second);
        dest.writeString(toMacAdress);
        dest.writeInt(msgType);
        dest.writeString(authtoken);
    }

    public static final Creator<MessageEntity> CREATOR = new Creator<MessageEntity>() {
        @Override
        public MessageEntity createFromParcel(Parcel source) {
            // Java evaluates constructor arguments left to right, so the first readString fills
            // second and the next fills the MAC, matching the write order.
            MessageEntity entity = new MessageEntity(source.readValue(MessageEntity.class.getClassLoader()),
                    source.readString(), source.readString());
            // Type and token are not constructor arguments, so they are assigned afterwards, in
            // the order they were written.
            entity.msgType = source.readInt();
            entity.authtoken = source.readString();
            return entity;
        }

        @Override
        public MessageEntity[] newArray(int size) {
            return new MessageEntity[size];
        }
    };
}
