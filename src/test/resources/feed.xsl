<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/feed">
    <model>
      <property type="string" name="title"><xsl:value-of select="title"/></property>
      <property type="control" name="totalChildrenAvailable"><xsl:value-of select="total"/></property>
      <xsl:for-each select="entry">
        <child>
          <property type="int" name="n"><xsl:value-of select="@n"/></property>
          <property type="boolean" name="ok"><xsl:value-of select="@ok"/></property>
          <xsl:for-each select="sub">
            <child><property type="double" name="d"><xsl:value-of select="@d"/></property></child>
          </xsl:for-each>
        </child>
      </xsl:for-each>
    </model>
  </xsl:template>
</xsl:stylesheet>
