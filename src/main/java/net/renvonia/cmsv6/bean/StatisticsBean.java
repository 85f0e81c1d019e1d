/*
 * Serializable snapshot of driving statistics: float scores for separate driving behaviours,
 * overall scores such as General, Eco and security, two int counts, the int veichleNo and a double
 * mileage. The class has no setters and no constructor that takes values, so its own methods never
 * change a field after its zero initializer; any other value has to be written by code outside
 * these methods. Readers go through the getters.
 */
package net.renvonia.cmsv6.bean;

import java.io.Serializable;

public class StatisticsBean implements Serializable {

    private static final long serialVersionUID = 3433725786874027354L;

    /**
     * Every field starts at zero, so an instance that was never filled reads as all-zero scores
     * instead of failing.
     */
    private float callScore = 0.0f;
    private float urgencySpeedUpScore = 0.0f;
    private int securityNum = 0;
    private float idlingScore = 0.0f;
    private float race_engineScore = 0.0f;
    private float urgencyTurnScore = 0.0f;
    private int EcoNum = 0;
    private float Eco = 0.0f;
    private float SmokingScore = 0.0f;
    private float security = 0.0f;
    private float FatigueScore = 0.0f;
    private int veichleNo = 0;
    private float urgencyBrakeScore = 0.0f;
    private float AbnormalityScore = 0.0f;
    private float General = 0.0f;
    private float DistractionScore = 0.0f;
    private double mileage = 0.0;
    private float speedOverScore=0.0f;
    private float parkAcconScore=0.0f;

    public float getCallScore() {
        return callScore;
    }

    public float getUrgencySpeedUpScore() {
        return urgencySpeedUpScore;
    }

    public int getSecurityNum() {
        return securityNum;
    }

    public float getIdlingScore() {
        return idlingScore;
    }

    public float getRace_engineScore() {
        return race_engineScore;
    }

    public float getUrgencyTurnScore() {
        return urgencyTurnScore;
    }

    public int getEcoNum() {
        return EcoNum;
    }

    public float getEco() {
        return Eco;
    }

    public float getSmokingScore() {
        return SmokingScore;
    }

    public float getSecurity() {
        return security;
    }

    public float getFatigueScore() {
        return FatigueScore;
    }

    public int getVeichleNo() {
        return veichleNo;
    }

    public float getUrgencyBrakeScore() {
        return urgencyBrakeScore;
    }

    public float getAbnormalityScore() {
        return AbnormalityScore;
    }

    public float getGeneral() {
        return General;
    }

    public float getDistractionScore() {
        return DistractionScore;
    }

    /**
     * The primitive mileage is autoboxed into a Double here, so the result is never null and a
     * caller that unboxes it cannot hit a NullPointerException.
     */
    public Double getMileage() {
        return mileage;
    }

    /**
     * Covers every field except speedOverScore and parkAcconScore, so those two never appear in
     * this text.
     */
    @Override
    public String toString() {
        return "StatisticsBean{" +
                "callScore=" + callScore +
                ", urgencySpeedUpScore=" + urgencySpeedUpScore +
                ", securityNum=" + securityNum +
                ", idlingScore=" + idlingScore +
                ", race_engineScore=" + race_engineScore +
                ", urgencyTurnScore=" + urgencyTurnScore +
                ", EcoNum=" + EcoNum +
                ", Eco=" + Eco +
                ", SmokingScore=" + SmokingScore +
                ", security=" + security +
                ", FatigueScore=" + FatigueScore +
                ", veichleNo=" + veichleNo +
                ", urgencyBrakeScore=" + urgencyBrakeScore +
                ", AbnormalityScore=" + AbnormalityScore +
                ", General=" + General +
                ", DistractionScore=" + DistractionScore +
                ", mileage=" + mileage +
                '}';
    }

    public float getSpeedOverScore() {
        return speedOverScore;
    }

    public float getParkAcconScore() {
        return parkAcconScore;
    }
}
