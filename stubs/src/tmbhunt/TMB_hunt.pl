#!/usr/bin/perl
# TMB_hunt.pl: stand-in for TMB-Hunt (transmembrane beta-barrel prediction), written for this
# project. A barrel's strands alternate hydrophobic (facing the lipid) and polar residues, so it
# counts such strands: stretches of 10 residues without proline whose Kyte-Doolittle values,
# taken with alternating signs, average at least 2.0 (taken left to right, not overlapping).
#
#   perl TMB_hunt.pl <fasta> [off]      (the second argument is accepted and not used)
#
# One line per sequence, fields parted by a tab and a space, as TMBHuntReader reads them:
#   name	 ExpDataBBTM_score: <share of residues in strands>	 ExpDataBBTM_ratio: <that share
#   against 5% by chance>	 ExpDataE-value: <chance of that many strands: len/100 * e^-strands>
use strict;
use warnings;

my %kd = (A => 1.8, R => -4.5, N => -3.5, D => -3.5, C => 2.5, Q => -3.5, E => -3.5, G => -0.4,
	H => -3.2, I => 4.5, L => 3.8, K => -3.9, M => 1.9, F => 2.8, P => -1.6, S => -0.8, T => -0.7,
	W => -0.9, Y => -1.3, V => 4.2);
my $STRAND = 10;
my $CUTOFF = 2.0;

die "usage: TMB_hunt.pl <fasta> [off]\n" unless @ARGV;
open(my $in, '<', $ARGV[0]) or die "cannot read $ARGV[0]: $!\n";
my (@names, %seq, $name);
while (<$in>) {
	s/\s+$//;
	if (/^>\s*(\S*)/) { $name = $1; push @names, $name; $seq{$name} = '' }
	elsif (defined $name) { s/[^A-Za-z]//g; $seq{$name} .= uc }
}
close $in;
die "no sequence in $ARGV[0]\n" unless @names;

for my $n (@names) {
	my @res = split //, $seq{$n};
	my $len = @res;
	die "no residues in sequence $n\n" unless $len;
	my $strands = 0;
	my $i = 0;
	while ($i + $STRAND <= $len) {
		my @window = @res[$i .. $i + $STRAND - 1];
		my $moment = 0;
		$moment += ($_ % 2 ? -1 : 1) * ($kd{$window[$_]} // 0) for 0 .. $#window;
		if (abs($moment) / $STRAND >= $CUTOFF && !grep { $_ eq 'P' } @window) {
			$strands++;
			$i += $STRAND;
		} else {
			$i++;
		}
	}
	my $score = $len ? $strands * $STRAND / $len : 0;
	printf "%s\t ExpDataBBTM_score: %.6f\t ExpDataBBTM_ratio: %.6f\t ExpDataE-value: %.6f\n",
		$n, $score, $score / 0.05, $len / 100 * exp(-$strands);
}
