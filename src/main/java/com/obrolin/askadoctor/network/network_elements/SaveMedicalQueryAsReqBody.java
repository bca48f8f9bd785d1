/*
 * Carries a medical query text together with a doctor's device id and a payment gateway id; all
 * three start null and change only through the setters, which store values unchanged.
 */
package com.obrolin.askadoctor.network.network_elements;

public class SaveMedicalQueryAsReqBody {



    String MedicalQuery;
    String DoctorDeviceId;
    String PaymentGatewayId;

    public String getDoctorDeviceId() {
        return DoctorDeviceId;
    }

    public void setDoctorDeviceId(String doctorDeviceId) {
        DoctorDeviceId = doctorDeviceId;
    }

    public String getMedicalQuery() {
        return MedicalQuery;
    }

    public void setMedicalQuery(String medicalQuery) {
        MedicalQuery = medicalQuery;
    }

    public String getPaymentGatewayId() {
        return PaymentGatewayId;
    }

    public void setPaymentGatewayId(String paymentGatewayId) {
        PaymentGatewayId = paymentGatewayId;
    }
}
