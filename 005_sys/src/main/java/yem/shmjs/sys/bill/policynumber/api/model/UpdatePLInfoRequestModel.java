/*
 * A mutable bean with a no-arg constructor and setters; id and value stay null until set, and
 * toString renders an unset field as null.
 */
package yem.shmjs.sys.bill.policynumber.api.model;

import java.math.BigDecimal;

/**
 * One profit/loss update: the policy number id and its value.
 */
public class UpdatePLInfoRequestModel {
    private Long id;
    private BigDecimal value;

    public UpdatePLInfoRequestModel() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "UpdatePLInfoRequestModel{id=" + id + ", value=" + value + "}";
    }
}
