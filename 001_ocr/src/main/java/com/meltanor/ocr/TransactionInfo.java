/*
 * Carries one transaction's account id, token and task type plus an integer id. postTransaction
 * sends the account id and token as headers and the task type in the body, and hands the object to
 * the database helper to store or delete.
 */
package com.meltanor.ocr;

public class TransactionInfo {
    public TransactionInfo(){}

    public TransactionInfo(String accountId, String token, String taskType){
        this.accountId=accountId;
        this.token=token;
        this.taskType=taskType;
    }

    /**
     * Neither constructor sets this, so it stays 0 until setTransactionId runs.
     */
    private int transactionId;

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    private String accountId;
    private String token;
    private String taskType;


}
