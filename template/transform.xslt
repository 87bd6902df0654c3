<?xml version="1.0" encoding="UTF-8"?>
<!-- Convierte el cuestionario con sus respuestas en el informe (XSL-FO) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
    <xsl:template match="/">
        <fo:root>
            <fo:layout-master-set>
                <fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="2cm">
                    <fo:region-body/>
                </fo:simple-page-master>
            </fo:layout-master-set>
            <fo:page-sequence master-reference="A4">
                <fo:flow flow-name="xsl-region-body" font-family="Helvetica" font-size="10pt">
                    <fo:block font-size="16pt" font-weight="bold" space-after="12pt">Informe de análisis de riesgos <xsl:value-of select="/*/@title"/></fo:block>
                    <xsl:apply-templates select="/*/*"/>
                </fo:flow>
            </fo:page-sequence>
        </fo:root>
    </xsl:template>

    <xsl:template match="*[@title]">
        <fo:block font-size="12pt" font-weight="bold" space-before="10pt" space-after="4pt"><xsl:value-of select="@title"/></fo:block>
        <xsl:apply-templates select="*"/>
    </xsl:template>

    <xsl:template match="*[@id]">
        <fo:block space-after="4pt">
            <xsl:value-of select="@id"/> - <xsl:value-of select="@question"/>
            <fo:inline font-weight="bold"> Respuesta: <xsl:choose>
                <xsl:when test="@question_type = 1"><xsl:value-of select="@answer"/></xsl:when>
                <xsl:when test="@answer = 1">Sí</xsl:when>
                <xsl:otherwise>No</xsl:otherwise>
            </xsl:choose></fo:inline>
        </fo:block>
    </xsl:template>
</xsl:stylesheet>
