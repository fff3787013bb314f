/*
 * Describes a member's plan status: a type code, a status string, licence and children counts, and
 * date and payment strings. Instances come from the full constructor, from the no-argument
 * constructor with fixed defaults, or from companion.parse reading a JSONObject. parse fills any
 * absent key with a default and then passes every value through the checked constructor, so its
 * output never holds a null string. equals and hashCode cover all nine fields.
 */
package com.elvenia.revise.model;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class MemberStatus  implements Serializable {
    /**
     * Holds -2 when the type was not supplied; both the no-argument constructor and parse use that
     * value.
     */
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
                // All nine fields must match: the ints are compared directly and the strings with
                // the null-tolerant Intrinsics.areEqual.
                if (this.type == memberStatus.type && Intrinsics.areEqual((Object) this.status, (Object) memberStatus.status) && this.numberOfLicence == memberStatus.numberOfLicence && this.numberOfChildren == memberStatus.numberOfChildren && Intrinsics.areEqual((Object) this.createdOn, (Object) memberStatus.createdOn) && Intrinsics.areEqual((Object) this.startedOn, (Object) memberStatus.startedOn) && Intrinsics.areEqual((Object) this.expiresOn, (Object) memberStatus.expiresOn) && Intrinsics.areEqual((Object) this.paidOn, (Object) memberStatus.paidOn) && Intrinsics.areEqual((Object) this.paymentMethod, (Object) memberStatus.paymentMethod)) {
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
        // The same 31-multiplier fold runs over all nine fields in declaration order, and a null
        // string counts as 0. With type -2 and every other term 0, the result is -2 * 31^8, which
        // wraps silently under int overflow.
        return (((((((((((((((currentType * 31) + statusHash) * 31) + currentLicences) * 31) + currentChildren) * 31) + createdOnHash) * 31) + startedOnHash) * 31) + expiresOnHash) * 31) + paidOnHash) * 31) + (currentPaymentMethod != null ? currentPaymentMethod.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "MemberStatus(type=" + this.type + ", status=" + this.status + ", numberOfLicence=" + this.numberOfLicence + ", numberOfChildren=" + this.numberOfChildren + ", createdOn=" + this.createdOn + ", startedOn=" + this.startedOn + ", expiresOn=" + this.expiresOn + ", paidOn=" + this.paidOn + ", paymentMethod=" + this.paymentMethod + ")";
    }

    /**
     * The six strings are checked for null, but the ints are not range-checked, so negative counts
     * or types are accepted as given.
     */
    public MemberStatus(int type, String status, int numberOfLicence, int numberOfChildren, String createdOn, String startedOn, String expiresOn, String paidOn, String paymentMethod) {
        Intrinsics.checkParameterIsNotNull(status, "status");
        Intrinsics.checkParameterIsNotNull(createdOn, "createdOn");
        Intrinsics.checkParameterIsNotNull(startedOn, "startedOn");
        Intrinsics.checkParameterIsNotNull(expiresOn, "expiresOn");
        Intrinsics.checkParameterIsNotNull(paidOn, "paidOn");
        Intrinsics.checkParameterIsNotNull(paymentMethod, "paymentMethod");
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

    /**
     * The defaults give one licence, while parse falls back to 0 when "numberOfLicence" is absent,
     * so an empty JSON object and this constructor give unequal objects.
     */
    public MemberStatus()  {
        this( -2, "", 1, 0, "", "", "", "", "");
    }

    /**
     * Holds the JSON parser; the shared instance is the static field companion below.
     */
    public static final class MemberStatusCompanion {
        private MemberStatusCompanion() {
        }

        /**
         * The marker argument is ignored. This constructor only reaches the private no-argument
         * one, which is what allows the static field to pass null.
         */
        public MemberStatusCompanion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Each key is read only if json.has reports it, so absent keys fall back to defaults
         * rather than throwing. A key that is present but holds a value of the wrong kind can
         * still make getInt or getString throw JSONException.
         */
        public   MemberStatus parse(JSONObject json) throws JSONException {
            Intrinsics.checkParameterIsNotNull(json, "json");
            // An absent type becomes -2, which matches the no-argument constructor's default.
            int type = json.has("type") ? json.getInt("type") : -2;
            String status = "";
            if (json.has("status")) {
                String statusValue = json.getString("status");
                Intrinsics.checkExpressionValueIsNotNull(statusValue, "json.getString(\"status\")");
                status = statusValue;
            }
            // Both counts fall back to 0 when absent.
            int numberOfLicence = json.has("numberOfLicence") ? json.getInt("numberOfLicence") : 0;
            int numberOfChildren = json.has("numberOfChildren") ? json.getInt("numberOfChildren") : 0;
            // The four date strings and the payment method all fall back to an empty string, so
            // the null checks that follow only guard against getString returning null.
            String createdOn = (json.has("createdOn") ? json.getString("createdOn") : "");
            Intrinsics.checkExpressionValueIsNotNull(createdOn, "json.getString(\"createdOn\")");
            String startedOn = (json.has("startedOn") ? json.getString("startedOn") : "");
            Intrinsics.checkExpressionValueIsNotNull(startedOn, "json.getString(\"startedOn\")");
            String expiresOn = json.has("expiresOn") ? json.getString("expiresOn") : "";
            Intrinsics.checkExpressionValueIsNotNull(expiresOn, "json.getString(\"expiresOn\")");
            String paidOn = (json.has("paidOn") ? json.getString("paidOn") : "");
            Intrinsics.checkExpressionValueIsNotNull(paidOn, "json.getString(\"paidOn\")");
            String paymentMethod = (json.has("paymentMethod") ? json.getString("paymentMethod") : "");
            Intrinsics.checkExpressionValueIsNotNull(paymentMethod, "json.getString(\"paymentMethod\")");
            // The constructor runs its null checks again; they pass because every string has been
            // given a non-null value above.
            return new MemberStatus(type, status, numberOfLicence, numberOfChildren, createdOn, startedOn, expiresOn, paidOn, paymentMethod);
        }
    }

    /**
     * The single shared parser instance; callers use MemberStatus.companion.parse(json).
     */
    public static final MemberStatus.MemberStatusCompanion companion = new MemberStatus.MemberStatusCompanion(null);
}
