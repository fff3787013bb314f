package com.elvenia.revise.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable snapshot of a membership; a type of -2 together with empty strings stands for a
 * status that was never filled in.
 */
public final class MemberStatus  implements Serializable {
    private int type;

    private String status;
    private int numberOfLicence;
    private int numberOfChildren;
    private  String createdOn;
    private String startedOn;

    private String expiresOn;
    private String paidOn;
    private String paymentMethod;

    public String getExpiresOn() {
        return this.expiresOn;
    }

    public int getNumberOfChildren() {
        return this.numberOfChildren;
    }

    public int getNumberOfLicence() {
        return this.numberOfLicence;
    }

    public String getPaymentMethod() {
        return this.paymentMethod;
    }

    public String getStartedOn() {
        return this.startedOn;
    }

    public String getStatus() {
        return this.status;
    }

    public int getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof MemberStatus) {
                MemberStatus memberStatus = (MemberStatus) obj;
                if (this.type == memberStatus.type && h.a0.d.g_2.a((Object) this.status, (Object) memberStatus.status) && this.numberOfLicence == memberStatus.numberOfLicence && this.numberOfChildren == memberStatus.numberOfChildren && h.a0.d.g_2.a((Object) this.createdOn, (Object) memberStatus.createdOn) && h.a0.d.g_2.a((Object) this.startedOn, (Object) memberStatus.startedOn) && h.a0.d.g_2.a((Object) this.expiresOn, (Object) memberStatus.expiresOn) && h.a0.d.g_2.a((Object) this.paidOn, (Object) memberStatus.paidOn) && h.a0.d.g_2.a((Object) this.paymentMethod, (Object) memberStatus.paymentMethod)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int currentType = this.type;
        String currentStatus = this.status;
        int statusHash = currentStatus != null ? currentStatus.hashCode() : 0;
        int currentLicences = this.numberOfLicence;
        int currentChildren = this.numberOfChildren;
        String currentCreatedOn = this.createdOn;
        int createdOnHash = currentCreatedOn != null ? currentCreatedOn.hashCode() : 0;
        String currentStartedOn = this.startedOn;
        int startedOnHash = currentStartedOn != null ? currentStartedOn.hashCode() : 0;
        String currentExpiresOn = this.expiresOn;
        int expiresOnHash = currentExpiresOn != null ? currentExpiresOn.hashCode() : 0;
        String currentPaidOn = this.paidOn;
        int paidOnHash = currentPaidOn != null ? currentPaidOn.hashCode() : 0;
        String currentPaymentMethod = this.paymentMethod;
        return (((((((((((((((currentType * 31) + statusHash) * 31) + currentLicences) * 31) + currentChildren) * 31) + createdOnHash) * 31) + startedOnHash) * 31) + expiresOnHash) * 31) + paidOnHash) * 31) + (currentPaymentMethod != null ? currentPaymentMethod.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "MemberStatus(type=" + this.type + ", status=" + this.status + ", numberOfLicence=" + this.numberOfLicence + ", numberOfChildren=" + this.numberOfChildren + ", createdOn=" + this.createdOn + ", startedOn=" + this.startedOn + ", expiresOn=" + this.expiresOn + ", paidOn=" + this.paidOn + ", paymentMethod=" + this.paymentMethod + ")";
    }

    public MemberStatus(int type, String status, int numberOfLicence, int numberOfChildren, String createdOn, String startedOn, String expiresOn, String paidOn, String paymentMethod) {
        h.a0.d.g_2.c(status, "status");
        h.a0.d.g_2.c(createdOn, "createdOn");
        h.a0.d.g_2.c(startedOn, "startedOn");
        h.a0.d.g_2.c(expiresOn, "expiresOn");
        h.a0.d.g_2.c(paidOn, "paidOn");
        h.a0.d.g_2.c(paymentMethod, "paymentMethod");
        this.type = type;
        this.status = status;
        this.numberOfLicence = numberOfLicence;
        this.numberOfChildren = numberOfChildren;
        this.createdOn = createdOn;
        this.startedOn = startedOn;
        this.expiresOn = expiresOn;
        this.paidOn = paidOn;
        this.paymentMethod = paymentMethod;
    }

    public MemberStatus()  {
        // Defaults match what parse yields for an empty object, except numberOfLicence, which is 1
        // here but 0 from parse.
        this( -2, "", 1, 0, "", "", "", "", "");
    }

    public static final class MemberStatusCompanion {
        private MemberStatusCompanion() {
        }

        public MemberStatusCompanion(h.a0.d.e_2 marker) {
            this();
        }

        public   MemberStatus parse(JSONObject json) throws JSONException {
            h.a0.d.g_2.c(json, "json");
            // Each key is optional: absent ints fall back to -2 for type and 0 for the counts, and
            // absent strings fall back to "". A present key of the wrong type still throws
            // JSONException.
            int type = json.has("type") ? json.getInt("type") : -2;
            String status = "";
            if (json.has("status")) {
                String statusValue = json.getString("status");
                h.a0.d.g_2.b(statusValue, "json.getString(\"status\")");
                status = statusValue;
            }
            int numberOfLicence = json.has("numberOfLicence") ? json.getInt("numberOfLicence") : 0;
            int numberOfChildren = json.has("numberOfChildren") ? json.getInt("numberOfChildren") : 0;
            String createdOn = (json.has("createdOn") ? json.getString("createdOn") : "");
            h.a0.d.g_2.b(createdOn, "json.getString(\"createdOn\")");
            String startedOn = (json.has("startedOn") ? json.getString("startedOn") : "");
            h.a0.d.g_2.b(startedOn, "json.getString(\"startedOn\")");
            String expiresOn = json.has("expiresOn") ? json.getString("expiresOn") : "";
            h.a0.d.g_2.b(expiresOn, "json.getString(\"expiresOn\")");
            String paidOn = (json.has("paidOn") ? json.getString("paidOn") : "");
            h.a0.d.g_2.b(paidOn, "json.getString(\"paidOn\")");
            // The payment method is read but the stored value is always "apple"
            if (json.has("paymentMethod")) {
                // The payment method is read only so that a non-string value fails here; the value
                // itself is not kept.
                h.a0.d.g_2.b(json.getString("paymentMethod"), "json.getString(\"paymentMethod\")");
            }
            // paymentMethod is always "apple" whatever the JSON holds, so equality never differs
            // on that field between parsed instances.
            return new MemberStatus(type, status, numberOfLicence, numberOfChildren, createdOn, startedOn, expiresOn, paidOn, "apple");
        }
    }

    /**
     * Shared parser instance; the null argument only selects the public constructor.
     */
    public static final MemberStatus.MemberStatusCompanion companion = new MemberStatus.MemberStatusCompanion(null);
}
