/*
 * Pairs a description and a service UUID string with the byte payload to send, and builds fixed
 * groups of such cases. getServiceTestCaseList empties one shared static list and refills it on
 * every call. The five groups always come in this order: heater only, heater plus single, heater
 * plus duo, single only, duo only. Any list returned earlier is the same object, so it changes
 * with each later call.
 */
package com.synono.bts.util;

import com.synono.bts.ui.OperationActivity;

import java.util.ArrayList;
import java.util.List;

public class ServiceTestCase {
    private String description;
    private String serviceUUID;
    private byte[] value;

    /**
     * Capacity 5 matches the five groups added below.
     */
    private static List<List<ServiceTestCase>> serviceTestCaseList = new ArrayList<List<ServiceTestCase>>(5);

    public ServiceTestCase(String description, String serviceUUID, byte[] value) {
        this.description = description;
        this.serviceUUID = serviceUUID;
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public static List<List<ServiceTestCase>> getServiceTestCaseList() {
        // Clearing first stops repeated calls from adding duplicate groups.
        serviceTestCaseList.clear();

        List<ServiceTestCase> onlyHeater = new ArrayList<ServiceTestCase>();
        // Each heater case uses serviceArray[2]. The payloads follow the descriptions: {1} for on,
        // {1, n} for n percent, {0} for off.
        onlyHeater.add(new ServiceTestCase("Heater ON...", OperationActivity.serviceArray[2], new byte[]{1}));
        onlyHeater.add(new ServiceTestCase("Heater 33%...", OperationActivity.serviceArray[2], new byte[]{1, 33}));
        onlyHeater.add(new ServiceTestCase("Heater 66%...", OperationActivity.serviceArray[2], new byte[]{1, 66}));
        onlyHeater.add(new ServiceTestCase("Heater 100%...", OperationActivity.serviceArray[2], new byte[]{1, 100}));
        onlyHeater.add(new ServiceTestCase("Heater OFF...", OperationActivity.serviceArray[2], new byte[]{0}));

        List<ServiceTestCase> onlySingle = new ArrayList<ServiceTestCase>();
        onlySingle.add(new ServiceTestCase("Single ON...", OperationActivity.serviceArray[0], new byte[]{1}));
        onlySingle.add(new ServiceTestCase("Single OFF...", OperationActivity.serviceArray[0], new byte[]{0}));

        List<ServiceTestCase> onlyDuo = new ArrayList<ServiceTestCase>();
        onlyDuo.add(new ServiceTestCase("Dou ON...", OperationActivity.serviceArray[1], new byte[]{1}));
        onlyDuo.add(new ServiceTestCase("Duo OFF...", OperationActivity.serviceArray[1], new byte[]{0}));


        List<ServiceTestCase> heaterAndSingle = new ArrayList<ServiceTestCase>();
        // The combined groups hold the same ServiceTestCase objects as onlyHeater and onlySingle,
        // so a setter called on one entry shows in every group that contains it.
        heaterAndSingle.addAll(onlyHeater);
        heaterAndSingle.addAll(onlySingle);

        List<ServiceTestCase> heaterAndDuo = new ArrayList<ServiceTestCase>();
        heaterAndDuo.addAll(onlyHeater);
        heaterAndDuo.addAll(onlyDuo);

        // Callers pick a group by index, so changing this order changes which group each index
        // returns.
        serviceTestCaseList.add(onlyHeater);
        serviceTestCaseList.add(heaterAndSingle);
        serviceTestCaseList.add(heaterAndDuo);
        serviceTestCaseList.add(onlySingle);
        serviceTestCaseList.add(onlyDuo);

        return serviceTestCaseList;
    }
}
