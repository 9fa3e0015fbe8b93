package com.dralenia.peig_core;

import com.dralenia.peig_core.enums.BrowserVariableVerificationLevel;

/**
 * A browser variable in clear: its name, the SPID it belongs to and its value. The verification
 * level stays UNKNOWN unless set, and an UNKNOWN level keeps the one stored for the variable.
 */
public class PeigCoreBrowserVariable {

    private String variableName;
    private char[] variableScope;
    private String variableValue;
    private BrowserVariableVerificationLevel verificationLevel = BrowserVariableVerificationLevel.UNKNOWN;

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public char[] getVariableScope() {
        return variableScope;
    }

    public void setVariableScope(char[] variableScope) {
        this.variableScope = variableScope;
    }

    public String getVariableValue() {
        return variableValue;
    }

    public void setVariableValue(String variableValue) {
        this.variableValue = variableValue;
    }

    public BrowserVariableVerificationLevel getVerificationLevel() {
        return verificationLevel;
    }

    public void setVerificationLevel(BrowserVariableVerificationLevel verificationLevel) {
        this.verificationLevel = verificationLevel;
    }
}
