package com.ralvelin.lanroza.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A union application: the six form fields, its status (WAITING, PASSED, ONLINE, FAILED or
 * OFFLINE) and its recordings and photos.
 */
public class CarrotUnion implements Parcelable {
	public String union_id;
	public String realname;
	public String idcard_no;
	public String cellphone;
	public String wechat_id;
	public String deposit_bank;
	public String bank_account;
	public String union_status;
	public List<Attach> attach_items;

	public CarrotUnion() {
	}

	protected CarrotUnion(Parcel in) {
		union_id = in.readString();
		realname = in.readString();
		idcard_no = in.readString();
		cellphone = in.readString();
		wechat_id = in.readString();
		deposit_bank = in.readString();
		bank_account = in.readString();
		union_status = in.readString();
		attach_items = in.createTypedArrayList(Attach.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(union_id);
		dest.writeString(realname);
		dest.writeString(idcard_no);
		dest.writeString(cellphone);
		dest.writeString(wechat_id);
		dest.writeString(deposit_bank);
		dest.writeString(bank_account);
		dest.writeString(union_status);
		dest.writeTypedList(attach_items == null ? new ArrayList<Attach>() : attach_items);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CarrotUnion> CREATOR = new Creator<CarrotUnion>() {
		@Override
		public CarrotUnion createFromParcel(Parcel in) {
			return new CarrotUnion(in);
		}

		@Override
		public CarrotUnion[] newArray(int size) {
			return new CarrotUnion[size];
		}
	};
}
