// Stand-in for the AR/AP module's material facts of an entry row: material, model, base and measure unit, their conversion rate and the material's tax rate.
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

public class MaterialRow {

    private long materialPk;
    private String specType;
    private long baseUnitPk;
    private long measureUnitPk;
    private BigDecimal unitCoefficient;
    private Long taxRatePk;

    public long getMaterialPk() {
        return materialPk;
    }

    public void setMaterialPk(long materialPk) {
        this.materialPk = materialPk;
    }

    public String getSpecType() {
        return specType;
    }

    public void setSpecType(String specType) {
        this.specType = specType;
    }

    public long getBaseUnitPk() {
        return baseUnitPk;
    }

    public void setBaseUnitPk(long baseUnitPk) {
        this.baseUnitPk = baseUnitPk;
    }

    public long getMeasureUnitPk() {
        return measureUnitPk;
    }

    public void setMeasureUnitPk(long measureUnitPk) {
        this.measureUnitPk = measureUnitPk;
    }

    public BigDecimal getUnitCoefficient() {
        return unitCoefficient;
    }

    public void setUnitCoefficient(BigDecimal unitCoefficient) {
        this.unitCoefficient = unitCoefficient;
    }

    public Long getTaxRatePk() {
        return taxRatePk;
    }

    public void setTaxRatePk(Long taxRatePk) {
        this.taxRatePk = taxRatePk;
    }
}
