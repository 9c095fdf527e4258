/* Stand-in for the platform's results of all validators of an operation. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        validateErrors.add(result);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        List<ValidationErrorInfo> all = new ArrayList<>();
        validateErrors.forEach(r -> all.addAll(r.getAllErrorInfo()));
        return all;
    }

    public int getErrorCount() {
        return (int) getAllErrorInfo().stream().filter(ValidationErrorInfo::isError).count();
    }

    /** The error messages, one a line. */
    public String getMessage() {
        return String.join("\n", getAllErrorInfo().stream().filter(ValidationErrorInfo::isError).map(ValidationErrorInfo::getMessage).toList());
    }

    public boolean isSuccess() {
        return getErrorCount() == 0;
    }
}
